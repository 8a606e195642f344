// Stand-in for Minecraft's SharedSuggestionProvider: completions that start with what was typed.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> options, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String o : options) {
            // Only a prefix of the whole option matches; Minecraft also matches at the start of
            // each underscore-separated part.
            if (o.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(o);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] options, SuggestionsBuilder builder) {
        return suggest(java.util.List.of(options), builder);
    }

    static CompletableFuture<Suggestions> suggest(java.util.stream.Stream<String> options, SuggestionsBuilder builder) {
        return suggest(options.toList(), builder);
    }
}
