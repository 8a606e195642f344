// Stand-in for Brigadier's Suggestions: a list of completions.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
