/*
 * Applies the trial rules to players whose level is the wasteland or the depth. `take` kills with
 * one of the trial damage keys and reads back a flag that `onUseTotem` sets during that same hurt
 * call. On death, `onLivingDrops` sends the player's drops, minus the trial tools, into the belly.
 * The other handlers hold hunger full, cancel experience drops and depth block placement, scale
 * depth digging, and refuse killing hits when real death is off.
 */
package tremor.depth;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import tremor.Tremor;
import tremor.entity.Belly;
import tremor.item.TremorItems;
import tremor.wasteland.Wasteland;

/**
 * Rules that hold for players inside the trials.
 */
public final class TrialRules {
    /**
     * Each key points at `tremor:<name>` in the damage type registry; `take` looks it up with
     * `getHolderOrThrow`, so a name missing from the registry throws at that point.
     */
    public static final ResourceKey<DamageType> WAVE = blow("wave");
    public static final ResourceKey<DamageType> DEPTH = blow("depth");
    public static final ResourceKey<DamageType> BELOW = blow("depth_below");

    public static final ResourceKey<DamageType> OIL = blow("oil");
    public static final ResourceKey<DamageType> BAR = blow("oil_bar");

    private TrialRules() {}

    private static ResourceKey<DamageType> blow(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("tremor", name));
    }

    /** Whether the player cannot take a trial now. */
    public static boolean busy(ServerPlayer player) {
        // The result is simply the negation of `TrialRuns.canTake`.
        return !TrialRuns.canTake(player);
    }

    public static boolean in(Level level) {
        return Wasteland.is(level) || Depth.is(level);
    }

    /**
     * `onLivingDrops` uses this to strip these three items before anything goes into the belly.
     */
    public static boolean own(ItemStack stack) {
        return stack.is(TremorItems.UV_LAMP.get()) || stack.is(TremorItems.LAMP.get())
                || stack.is(TremorItems.BELLY_LURE.get());
    }

    /** Kill with the trial's own damage; true if the player died or a totem
        saved them. Does nothing when real death is switched off. */
    public static boolean take(ServerPlayer player,
            net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> cause) {
        if (!tremor.config.TremorConfig.COMMON.trial.realDeath.get()) return false;
        // Closing menus first means `removed` on the inventory menu returns items from the
        // crafting grid to the inventory before death collects the drops.
        player.closeContainer();
        player.inventoryMenu.removed(player);
        // The flag is cleared before the hurt, and `onUseTotem` may set it while the hurt is still
        // running. A damage of `Float.MAX_VALUE` exceeds any health plus absorption.
        totem = false;
        player.hurt(new net.minecraft.world.damagesource.DamageSource(
                player.server.registryAccess().registryOrThrow(
                        net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                .getHolderOrThrow(cause)), Float.MAX_VALUE);
        return player.isDeadOrDying() || totem;
    }

    /**
     * Shared only between `take` and `onUseTotem`; it stays set after a totem until the next
     * `take` clears it.
     */
    private static boolean totem;
    public static void onUseTotem(net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent use) {
        // Only counts when `Wasteland.saved` or `Depth.saved` says yes; any other totem use leaves
        // the flag as it is.
        if (use.getEntity() instanceof ServerPlayer p
                && (Wasteland.saved(p) || Depth.saved(p))) totem = true;
    }

    public static void onLivingDrops(LivingDropsEvent drops) {
        if (!(drops.getEntity() instanceof ServerPlayer player) || !in(player.level())) return;
        List<ItemStack> things = new ArrayList<>();
        // The stacks are copied out of the item entities because the event is cancelled below and
        // those entities never spawn.
        for (ItemEntity d : drops.getDrops()) things.add(d.getItem());
        // Loose items from the hollow go back under keepInventory, into the
        // belly otherwise.
        List<ItemStack> loose = tremor.hollow.HollowRules.takeLoose(player);
        // With keepInventory on, the loose hollow items go back into the inventory; with it off,
        // they join the stacks that go into the belly.
        if (player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            loose.forEach(player.getInventory()::placeItemBackInInventory);
        } else {
            things.addAll(loose);
        }
        // The trial's own tools are not kept.
        things.removeIf(TrialRules::own);
        // The belly stores the stacks under the player's UUID; the log below counts only the
        // non-empty stacks.
        Belly.keepThings(player.server, player.getUUID(), things);
        Tremor.LOGGER.info("trial: {} died, {} stacks of theirs go into the belly",
                player.getGameProfile().getName(),
                things.stream().filter(st -> !st.isEmpty()).count());
        drops.setCanceled(true);
    }

    public static void onExperienceDrop(
            net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent drop) {
        if (drop.getEntity() instanceof ServerPlayer player && in(player.level())) {
            drop.setCanceled(true);
        }
    }

    public static void onPlayerTick(PlayerTickEvent.Post tick) {
        if (!(tick.getEntity() instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator() || !in(player.level())) return;
        // Never hungry inside a trial.
        FoodData food = player.getFoodData();
        // 20 is the full food bar, so the bar is topped up on every tick the player spends in a
        // trial.
        if (food.getFoodLevel() < 20) food.setFoodLevel(20);
        if (food.getSaturationLevel() <= 0) food.setExhaustion(0);
    }

    public static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent place) {
        // Every placement by a survival or adventure player in the depth is cancelled; the
        // wasteland is not checked here.
        if (!(place.getEntity() instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator()
                || !Depth.is(player.level())) return;
        // Resync the inventory after the cancelled placement.
        place.setCanceled(true);
        player.containerMenu.sendAllDataToRemote();
    }

    /** Digging in the depth is scaled by the configured factor. */
    public static void onBreakSpeed(net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed dig) {
        net.minecraft.world.entity.player.Player player = dig.getEntity();
        if (player.isCreative() || player.isSpectator() || !Depth.is(player.level())) return;
        // Multiplies the speed already computed by the config factor, for example 4.0 × 0.5 gives
        // 2.0, taking twice as long.
        dig.setNewSpeed(dig.getNewSpeed()
                * tremor.config.TremorConfig.COMMON.hollow.level.digFactor.get().floatValue());
    }

    public static void onLivingDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre hit) {
        // With real death on, nothing is refused.
        if (tremor.config.TremorConfig.COMMON.trial.realDeath.get()) return;
        if (!(hit.getEntity() instanceof ServerPlayer player)) return;
        // Only a killing hit is refused.
        if (hit.getNewDamage() < player.getHealth() + player.getAbsorptionAmount()) return;
        // The depth check also gets the damage source's message id, so whether the hit is refused
        // there can depend on the kind of damage.
        if (Wasteland.taken(player) || Depth.taken(player, hit.getSource().getMsgId())
                || tremor.wasteland.BellyEnding.taken(player)) {
            // The hit becomes zero and health is restored to full, so the player survives at full
            // health instead of dying.
            hit.setNewDamage(0);
            player.setHealth(player.getMaxHealth());
        }
    }

}
