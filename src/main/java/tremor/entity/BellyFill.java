/*
 * Builds a debug fill command with three forms that load test cargo through Belly.keep. Bare fill
 * spawns six prepared mobs, then keeps eight item stacks dropped at the player's position and
 * tagged with the player's UUID; things keeps only those stacks; pieces keeps 129 one-item stacks
 * with no owner. Each handler reports its cargo to the command source and returns 1.
 */
package tremor.entity;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Debug {@code fill} command helpers that stock the belly with test cargo. */
final class BellyFill {
    private BellyFill() {
    }

    /** Builds the {@code fill} command with its {@code things} and {@code pieces} variants. */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The bare form passes true, so it adds mobs, while things passes false and keeps items
        // only.
        return Commands.literal("fill")
                .executes(ctx -> fill(ctx, true))
                .then(Commands.literal("things").executes(ctx -> fill(ctx, false)))
                .then(Commands.literal("pieces").executes(BellyFill::pieces));
    }

    /** Stuffs the belly with 129 single pieces of assorted blocks and torches, taken round-robin. */
    private static int pieces(CommandContext<CommandSourceStack> ctx) {
        var level = ctx.getSource().getLevel();
        Item[] kinds = {Items.TORCH, Items.COBBLESTONE, Items.GRANITE, Items.COBBLED_DEEPSLATE};
        // These counts sum to 129, the loop's target. If they summed to less, the loop would never
        // end. Round-robin trace: after 19 full rounds (76 pieces) the counts are 51,1,1,0. Round
        // 20 adds a torch, cobblestone and granite, giving 79. The last 50 pieces are torches.
        int[] left = {70, 20, 20, 19};
        int total = 0;
        for (int i = 0; total < 129; i++) {
            int k = i % kinds.length;
            // Exhausted kinds are skipped without counting, so later rounds hand out only the
            // kinds that remain.
            if (left[k] <= 0) continue;
            left[k]--;
            total++;
            // A null owner here, unlike fill, which passes the player's UUID.
            Belly.keep(level, new ItemStack(kinds[k]), null);
        }
        ctx.getSource().sendSuccess(
                () -> Component.literal("Belly filled: 129 single pieces"), false);
        return 1;
    }

    /** Stuffs the belly with player-owned items, and optionally mobs, all standing on the player. */
    private static int fill(CommandContext<CommandSourceStack> ctx, boolean mobs) throws CommandSyntaxException {
        // This throws CommandSyntaxException when the source is not a player, so fill and things
        // fail from a console, while pieces does not need a player.
        var player = ctx.getSource().getPlayerOrException();
        var level = player.serverLevel();
        // Mobs are kept before the items.
        if (mobs) mobs(level, player);

        ItemStack[] items = {
                new ItemStack(Items.IRON_PICKAXE), new ItemStack(Items.TORCH, 23),
                new ItemStack(Items.BREAD, 7), new ItemStack(Items.DIAMOND, 3),
                new ItemStack(Items.OAK_LOG, 16), new ItemStack(Items.ENDER_PEARL, 2),
                new ItemStack(Items.SHIELD), new ItemStack(Items.GOLD_INGOT, 5)
        };
        for (var item : items) {
            // Each stack is wrapped in an ItemEntity at the player's exact coordinates before it
            // is handed over.
            Belly.keep(level, new ItemEntity(level, player.getX(), player.getY(), player.getZ(), item), player.getUUID());
        }
        ctx.getSource().sendSuccess(
                () -> Component.literal("Belly filled: " + (mobs ? "6 mobs, " : "") + items.length + " stacks"), false);
        return 1;
    }

    /** Spawns a named, tamed or trading mob of several kinds, and banks them. */
    private static void mobs(ServerLevel level, ServerPlayer player) {
        var cat = make(level, player, EntityType.CAT);
        cat.setCustomName(Component.literal("Mittens"));
        var wolf = make(level, player, EntityType.WOLF);
        wolf.tame(player);
        var farmer = make(level, player, EntityType.VILLAGER);
        // VillagerData is immutable, so the modified copy must be written back through
        // setVillagerData.
        farmer.setVillagerData(farmer.getVillagerData().setProfession(VillagerProfession.FARMER).setLevel(2));
        var librarian = make(level, player, EntityType.VILLAGER);
        librarian.setVillagerData(librarian.getVillagerData().setProfession(VillagerProfession.LIBRARIAN).setLevel(3));
        var creeper = make(level, player, EntityType.CREEPER);
        creeper.setCustomName(Component.literal("Sparky"));
        var horse = make(level, player, EntityType.HORSE);
        horse.tameWithName(player);
        horse.equipSaddle(new ItemStack(Items.SADDLE), null);

        // All six mobs are kept only after each one is fully configured.
        for (var mob : new Mob[] { cat, wolf, farmer, librarian, creeper, horse }) {
            Belly.keep(level, mob);
        }
    }

    /** Creates one mob at the player's position with a random facing, finalized as a command spawn. */
    private static <T extends Mob> T make(ServerLevel level, ServerPlayer player, EntityType<T> type) {
        var mob = type.create(level);
        // Yaw is drawn from 0 to 360 degrees and pitch is level.
        mob.moveTo(player.getX(), player.getY(), player.getZ(), level.random.nextFloat() * 360f, 0f);
        // Spawn setup uses the difficulty at the block containing the player and marks the spawn
        // as a command spawn, with no group data.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(player.position())),
                MobSpawnType.COMMAND, null);
        return mob;
    }
}
