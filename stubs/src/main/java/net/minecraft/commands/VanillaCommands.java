// Stand-in for the vanilla commands a tester needs to reach the mod's jobs: give, tp, setblock, gamerule, difficulty,
// kill, time, gamemode, save-all, item replace block (filling a container's slot). Targets are a player's name, @s or @p.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

final class VanillaCommands {
    private VanillaCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Here the target and the item are single words; Minecraft's give reads entity selectors
        // and an item argument that may carry components.
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", StringArgumentType.word())
                        .then(Commands.argument("item", StringArgumentType.word())
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // Coordinates here are plain absolute numbers; Minecraft's tp also reads relative ~ and
        // local ^ coordinates and can teleport to an entity.
        d.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg()).then(Commands.argument("y", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("z", DoubleArgumentType.doubleArg()).executes(c -> tp(c, c.getSource().getPlayerOrException())))))
                .then(Commands.argument("target", StringArgumentType.word())
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg()).then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                        .executes(c -> tp(c, player(c, StringArgumentType.getString(c, "target")))))))));
        // The block is a bare registry name placed in its default state; Minecraft's setblock also
        // takes block state properties, block entity data and a replace, keep or destroy mode.
        d.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", StringArgumentType.word()).executes(VanillaCommands::setblock))));
        d.register(Commands.literal("gamerule").requires(s -> s.hasPermission(2))
                .then(Commands.argument("rule", StringArgumentType.word())
                        .executes(c -> gamerule(c, null))
                        .then(Commands.argument("value", StringArgumentType.word())
                                .executes(c -> gamerule(c, StringArgumentType.getString(c, "value"))))));
        // The level is required here; Minecraft's difficulty with no argument reports the current
        // one.
        d.register(Commands.literal("difficulty").requires(s -> s.hasPermission(2))
                .then(Commands.argument("level", StringArgumentType.word()).executes(VanillaCommands::difficulty)));
        d.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .executes(c -> kill(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("target", StringArgumentType.word())
                        .executes(c -> kill(c, player(c, StringArgumentType.getString(c, "target"))))));
        // Only a tick count is read; Minecraft's time also accepts day, noon, night and midnight,
        // units such as d, s and t, and a query branch.
        d.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set").then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> time(c, false))))
                .then(Commands.literal("add").then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> time(c, true)))));
        d.register(Commands.literal("item").requires(s -> s.hasPermission(2))
                .then(Commands.literal("replace").then(Commands.literal("block").then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("slot", StringArgumentType.word()).then(Commands.literal("with")
                                .then(Commands.argument("item", StringArgumentType.word()).executes(c -> item(c, 1))
                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 99))
                                                .executes(c -> item(c, IntegerArgumentType.getInteger(c, "count")))))))))));
        // Only the runner's own mode changes; Minecraft's gamemode also takes an optional list of
        // targets.
        d.register(Commands.literal("gamemode").requires(s -> s.hasPermission(2))
                .then(Commands.argument("mode", StringArgumentType.word()).executes(VanillaCommands::gamemode)));
        d.register(Commands.literal("save-all").requires(s -> s.hasPermission(4)).executes(VanillaCommands::saveAll));
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        ServerPlayer p = switch (name) {
            case "@s" -> c.getSource().getPlayerOrException();
            case "@p" -> (ServerPlayer) c.getSource().getLevel().getNearestPlayer(c.getSource().getPosition().x,
                    c.getSource().getPosition().y, c.getSource().getPosition().z, -1, true);
            default -> c.getSource().getServer().getPlayerList().getPlayerByName(name);
        };
        if (p == null) {
            throw new CommandSyntaxException("No player was found", null, -1);
        }
        return p;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = player(c, StringArgumentType.getString(c, "target"));
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(StringArgumentType.getString(c, "item")));
        if (item == null || item == Items.AIR) {
            throw new CommandSyntaxException("Unknown item '" + StringArgumentType.getString(c, "item") + "'", null, -1);
        }
        ItemStack stack = new ItemStack(item, count);
        if (!p.getInventory().add(stack) && !stack.isEmpty()) {
            p.drop(stack, false);
        }
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + item + "] to " + p.getScoreboardName()), true);
        return count;
    }

    private static int tp(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        double x = DoubleArgumentType.getDouble(c, "x"), y = DoubleArgumentType.getDouble(c, "y"), z = DoubleArgumentType.getDouble(c, "z");
        p.teleportTo(x, y, z);
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + p.getScoreboardName() + " to " + x + ", " + y + ", " + z), true);
        return 1;
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(StringArgumentType.getString(c, "block")));
        if (block == null) {
            throw new CommandSyntaxException("Unknown block", null, -1);
        }
        BlockState state = block.defaultBlockState();
        if (!c.getSource().getLevel().setBlock(pos, state, Block.UPDATE_ALL)) {
            throw new CommandSyntaxException("Could not set the block", null, -1);
        }
        c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.toShortString()), true);
        return 1;
    }

    /** Puts a stack into a slot (container.N) of the container block at a place. */
    private static int item(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        if (!(c.getSource().getLevel().getBlockEntity(pos) instanceof net.minecraft.world.Container container)) {
            throw new CommandSyntaxException("Target block is not a container", null, -1);
        }
        String slot = StringArgumentType.getString(c, "slot");
        int n = slot.matches("container\\.\\d+") ? Integer.parseInt(slot.substring(10)) : -1;
        if (n < 0 || n >= container.getContainerSize()) {
            throw new CommandSyntaxException("Unknown slot '" + slot + "'", null, -1);
        }
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(StringArgumentType.getString(c, "item")));
        if (item == null || item == Items.AIR) {
            throw new CommandSyntaxException("Unknown item '" + StringArgumentType.getString(c, "item") + "'", null, -1);
        }
        container.setItem(n, new ItemStack(item, count));
        c.getSource().sendSuccess(() -> Component.literal("Replaced a slot at " + pos.toShortString() + " with " + count + " [" + item + "]"), true);
        return 1;
    }

    private static int gamerule(CommandContext<CommandSourceStack> c, String value) throws CommandSyntaxException {
        GameRules rules = c.getSource().getServer().getGameRules();
        var key = rules.keysByName().get(StringArgumentType.getString(c, "rule"));
        if (key == null) {
            throw new CommandSyntaxException("Unknown game rule", null, -1);
        }
        var rule = rules.getRule(key);
        if (value != null) {
            try {
                rule.setFrom(value, c.getSource().getServer());
            } catch (IllegalArgumentException e) {
                throw new CommandSyntaxException(e.getMessage(), null, -1);
            }
        }
        c.getSource().sendSuccess(() -> Component.literal("Gamerule " + key
                + (value == null ? " is currently set to: " : " is now set to: ") + rule.serialize()), true);
        return 1;
    }

    private static int difficulty(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Difficulty d = Difficulty.byName(StringArgumentType.getString(c, "level"));
        if (d == null) {
            throw new CommandSyntaxException("Unknown difficulty", null, -1);
        }
        c.getSource().getServer().setDifficulty(d, true);
        c.getSource().sendSuccess(() -> Component.literal("The difficulty has been set to " + d.getKey()), true);
        return 1;
    }

    private static int kill(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // Minecraft's kill calls the entity's kill method; here the player is hurt with
        // genericKill damage of Float.MAX_VALUE, which goes through its hurt handling.
        p.hurt(p.level().damageSources().genericKill(), Float.MAX_VALUE);
        c.getSource().sendSuccess(() -> Component.literal("Killed " + p.getScoreboardName()), true);
        return 1;
    }

    private static int time(CommandContext<CommandSourceStack> c, boolean add) {
        int t = IntegerArgumentType.getInteger(c, "time");
        for (var level : c.getSource().getServer().getAllLevels()) {
            level.setDayTime(add ? level.getDayTime() + t : t);
        }
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + c.getSource().getLevel().getDayTime()), true);
        return 1;
    }

    private static int gamemode(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameType type = GameType.byName(StringArgumentType.getString(c, "mode"), null);
        if (type == null) {
            throw new CommandSyntaxException("Unknown game mode", null, -1);
        }
        ServerPlayer p = c.getSource().getPlayerOrException();
        p.setGameMode(type);
        c.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + type.getName()), true);
        return 1;
    }

    private static int saveAll(CommandContext<CommandSourceStack> c) {
        c.getSource().sendSuccess(() -> Component.literal("Saving the game (this may take a moment!)"), true);
        c.getSource().getServer().saveEverything();
        c.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
        return 1;
    }
}
