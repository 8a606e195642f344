// Stand-in for Minecraft's PlayerAdvancements: one player's progress, granted as triggers fire, announced in chat, sent to the client (what it may see of the tree, and the progress) and kept in <world>/advancements/<uuid>.json.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class PlayerAdvancements {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT)
            .withZone(ZoneId.systemDefault());
    private final ServerAdvancementManager manager;
    private final PlayerList playerList;
    private final Path file;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    /** What the client has been shown of the tree. */
    private final Set<AdvancementHolder> visible = new HashSet<>();
    private boolean isFirstPacket = true;
    private ServerPlayer player;

    public PlayerAdvancements(ServerAdvancementManager manager, PlayerList playerList, Path file, ServerPlayer player) {
        this.manager = manager;
        this.playerList = playerList;
        this.file = file;
        this.player = player;
        load();
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    private void load() {
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader in = Files.newBufferedReader(file)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                AdvancementHolder holder = e.getValue().isJsonObject() ? manager.get(ResourceLocation.parse(e.getKey())) : null;
                if (holder != null && e.getValue().getAsJsonObject().has("criteria")) {
                    for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().getAsJsonObject("criteria").entrySet()) {
                        getOrStartProgress(holder).grantProgress(c.getKey(), ZonedDateTime.parse(c.getValue().getAsString(), DATE).toInstant());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure throws here, where Minecraft logs the error and goes on.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** Writes the advancements the player has made progress on. */
    public void save() {
        // No DataVersion entry is written, unlike Minecraft's file.
        JsonObject json = new JsonObject();
        progress.forEach((holder, p) -> {
            if (p.hasProgress()) {
                JsonObject criteria = new JsonObject();
                p.obtained().forEach((name, when) -> criteria.addProperty(name, DATE.format(when)));
                JsonObject entry = new JsonObject();
                entry.add("criteria", criteria);
                entry.addProperty("done", p.isDone());
                json.add(holder.id().toString(), entry);
            }
        });
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                GSON.toJson(json, out);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(a.value().criteria().keySet());
            return p;
        });
    }

    /** Meets one criterion; the advancement made is announced, and the client told. False when it was met already. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) {
            return false;
        }
        // The announce_advancements game rule is not checked and no rewards are given, unlike
        // Minecraft.
        if (!wasDone && p.isDone()) {
            advancement.value().display().filter(d -> d.announceChat()).ifPresent(d -> playerList.broadcastSystemMessage(
                    Component.translatable("chat.type.advancement." + d.frame(), player.getName(), advancement.value().name().get()),
                    false));
        }
        // Sent at once, where Minecraft gathers changes and flushes them on the player's tick.
        flushDirty(player);
        return true;
    }

    /** Sends the client what it may now see of the tree (the first time from scratch) and the progress on all of it. */
    public void flushDirty(ServerPlayer player) {
        List<AdvancementHolder> added = new ArrayList<>();
        Map<ResourceLocation, AdvancementProgress> sent = new LinkedHashMap<>();
        for (AdvancementNode node : manager.tree().nodes()) {
            if (shown(node)) {
                if (visible.add(node.holder())) {
                    added.add(node.holder());
                }
                sent.put(node.holder().id(), getOrStartProgress(node.holder()).copy());
            }
        }
        player.connection.send(new ClientboundUpdateAdvancementsPacket(isFirstPacket, added, sent));
        isFirstPacket = false;
    }

    /** Shown as the game shows it: made, or at most two steps under a made one, or above one. */
    private boolean shown(AdvancementNode node) {
        AdvancementNode parent = node.parent();
        // Neither the hidden flag nor a missing display counts here, though Minecraft keeps an
        // advancement without a display from the client and a hidden one until it is made.
        return done(node) || parent != null && (done(parent) || parent.parent() != null && done(parent.parent())) || doneBelow(node);
    }

    private boolean doneBelow(AdvancementNode node) {
        for (AdvancementNode child : node.children()) {
            if (done(child) || doneBelow(child)) {
                return true;
            }
        }
        return false;
    }

    private boolean done(AdvancementNode node) {
        return getOrStartProgress(node.holder()).isDone();
    }
}
