package tremor.hollow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import tremor.Tremor;
import tremor.block.TremorBlocks;
import tremor.depth.TrialRules;
import tremor.entity.Belly;
import tremor.hollow.level.HollowLevels;

/**
 * The rules of the hollow level: it stays as its hollows built it, and what the player brings into it
 * is not lost with it. Nothing floods, burns, grows, is fished, stripped, pushed or spawned there; no
 * pearl and no portal takes anyone in or out but the manager; nothing mined there drops; blocks go
 * only into a running hollow's box, and every one set is heard. The hearts and the blocks events hold
 * stand through explosions.
 *
 * <p>Things lying loose in a hollow - dropped, spilled from a cache, or dropped by the player dying
 * there - are taken up when the hollow ends and held for the player, and given back once they are
 * home: out of the hollow and out of any trial. A trial that ends in death takes them through
 * {@link #takeLoose}; a player who logs out leaves them to the belly.
 */
public final class HollowRules {

    /** Item entities in a hollow's box, and the player whose hollow it is. */
    private static final Map<ItemEntity, UUID> LYING = new IdentityHashMap<>();
    /** Things taken up out of ended hollows, held for their players. */
    private static final Map<UUID, List<ItemStack>> LOOSE = new HashMap<>();

    private HollowRules() {}

    private static boolean hollow(LevelAccessor level) {
        return level instanceof Level l && HollowDimension.is(l);
    }

    /** Whether the rules bind this player here: in the hollow level and neither creative nor spectating. */
    private static boolean bound(Player player) {
        return HollowDimension.is(player.level()) && !player.isCreative() && !player.isSpectator();
    }

    /** Things that would flood, burn, grow or bring creatures into the level. */
    private static boolean forbidden(ItemStack stack) {
        return stack.getItem() instanceof BucketItem || stack.getItem() instanceof FlintAndSteelItem
                || stack.getItem() instanceof FireChargeItem || stack.getItem() instanceof BoneMealItem
                || stack.getItem() instanceof SpawnEggItem;
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock click) {
        if (bound(click.getEntity()) && forbidden(click.getItemStack())) {
            click.setCanceled(true);
        }
    }

    public static void onRightClickItem(PlayerInteractEvent.RightClickItem click) {
        if (bound(click.getEntity()) && forbidden(click.getItemStack())) {
            click.setCanceled(true);
        }
    }

    /** No stripping, tilling or flattening. */
    public static void onToolModification(BlockEvent.BlockToolModificationEvent modify) {
        if (hollow(modify.getLevel())) {
            modify.setCanceled(true);
        }
    }

    public static void onItemFished(ItemFishedEvent fished) {
        if (HollowDimension.is(fished.getEntity().level())) {
            fished.setCanceled(true);
        }
    }

    /** A block goes only into a running hollow's box, and never one of the hollow's own. */
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent place) {
        if (!hollow(place.getLevel()) || !(place.getEntity() instanceof ServerPlayer player) || !bound(player)) {
            return;
        }
        boolean own = place.getPlacedBlock().is(TremorBlocks.HEART_NODE.get())
                || place.getPlacedBlock().is(TremorBlocks.RUBBLE_CACHE.get())
                || place.getPlacedBlock().is(TremorBlocks.HOLLOW_EAR.get());
        if (own || HollowManager.at(player.level(), place.getPos()) == null) {
            place.setCanceled(true);
            // The client already shows the item as used.
            player.containerMenu.sendAllDataToRemote();
        }
    }

    /** A block set and not refused by anyone is a loud act. */
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent place) {
        if (!(place.getLevel() instanceof Level level) || !HollowDimension.is(level)) {
            return;
        }
        HollowEvent event = HollowManager.at(level, place.getPos());
        if (event != null) {
            HollowLevels.noise(event, Vec3.atCenterOf(place.getPos()), HollowLevels.LOUD);
        }
    }

    /** Every block changed in a hollow's box, refused or not, is shown to its level. */
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent notify) {
        if (notify.getLevel() instanceof Level level && HollowDimension.is(level)) {
            HollowLevels.changed(level, notify.getPos());
        }
    }

    /** Nothing mined in the hollow level drops. */
    public static void onBlockDrops(BlockDropsEvent drops) {
        if (HollowDimension.is(drops.getLevel())) {
            drops.setCanceled(true);
        }
    }

    public static void onPistonMove(PistonEvent.Pre push) {
        if (hollow(push.getLevel())) {
            push.setCanceled(true);
        }
    }

    /** An explosion leaves the hearts and the blocks events hold. */
    public static void onExplosion(ExplosionEvent.Detonate blast) {
        Level level = blast.getLevel();
        if (!HollowDimension.is(level)) {
            return;
        }
        blast.getAffectedBlocks().removeIf(pos -> {
            HollowEvent event = HollowManager.at(level, pos);
            return event != null && HollowLevels.guarded(event, pos);
        });
    }

    /** Takes up what lies loose in ended hollows, and gives back what is held to players who are home. */
    public static void onServerTick(ServerTickEvent.Post tick) {
        MinecraftServer server = tick.getServer();
        // Gathered first: discarding an item takes it out of LYING through its leave event.
        for (ItemEntity item : List.copyOf(LYING.keySet())) {
            UUID owner = LYING.get(item);
            if (item.isRemoved()) {
                LYING.remove(item);
            } else if (HollowManager.at(item.level(), item.blockPosition()) == null) {
                LYING.remove(item);
                LOOSE.computeIfAbsent(owner, k -> new ArrayList<>()).add(item.getItem().copy());
                item.discard();
            }
        }
        for (Iterator<Map.Entry<UUID, List<ItemStack>>> it = LOOSE.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, List<ItemStack>> held = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(held.getKey());
            if (player == null || !player.isAlive() || HollowManager.event(player) != null
                    || HollowDimension.is(player.level()) || TrialRules.in(player.level())) {
                continue;
            }
            it.remove();
            held.getValue().forEach(player.getInventory()::placeItemBackInInventory);
            Tremor.LOGGER.info("Hollow rules: {} has {} loose stacks from the hollow back",
                    player.getGameProfile().getName(), held.getValue().size());
        }
    }

    public static void onServerStopped(ServerStoppedEvent stopped) {
        LYING.clear();
        LOOSE.clear();
    }

    /** The hollow level spawns nothing of itself. */
    public static void onPotentialSpawns(LevelEvent.PotentialSpawns spawns) {
        if (hollow(spawns.getLevel())) {
            spawns.setCanceled(true);
        }
    }

    /** No creature comes into the level; things dropped in a hollow's box are watched. */
    public static void onEntityJoinLevel(EntityJoinLevelEvent join) {
        if (!HollowDimension.is(join.getLevel()) || join.getLevel().isClientSide()) {
            return;
        }
        Entity entity = join.getEntity();
        if (entity instanceof Mob) {
            join.setCanceled(true);
        } else if (entity instanceof ItemEntity item) {
            HollowEvent event = HollowManager.at(join.getLevel(), item.blockPosition());
            if (event != null) {
                LYING.put(item, event.player());
            }
        }
    }

    public static void onEntityLeaveLevel(EntityLeaveLevelEvent leave) {
        if (leave.getEntity() instanceof ItemEntity item) {
            LYING.remove(item);
        }
    }

    /** No portal takes anyone into or out of the hollow level; only the manager moves players. */
    public static void onTravelToDimension(EntityTravelToDimensionEvent travel) {
        Entity entity = travel.getEntity();
        if (HollowManager.moving || entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }
        if (HollowDimension.is(entity.level()) || travel.getDimension() == HollowDimension.KEY) {
            travel.setCanceled(true);
        }
    }

    public static void onEnderPearl(EntityTeleportEvent.EnderPearl pearl) {
        if (HollowDimension.is(pearl.getPlayer().level())) {
            pearl.setCanceled(true);
        }
    }

    /** What a player dying in the hollow drops is held for them, not left in a level that is taken down. */
    public static void onLivingDrops(LivingDropsEvent drops) {
        if (!(drops.getEntity() instanceof ServerPlayer player) || !HollowDimension.is(player.level())) {
            return;
        }
        List<ItemStack> held = LOOSE.computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
        for (ItemEntity drop : drops.getDrops()) {
            held.add(drop.getItem());
        }
        drops.setCanceled(true);
    }

    public static void onExperienceDrop(LivingExperienceDropEvent drop) {
        if (HollowDimension.is(drop.getEntity().level())) {
            drop.setCanceled(true);
        }
    }

    /** A player logging out leaves what lies loose in their hollow, and what is held for them, to the belly. */
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent logout) {
        if (!(logout.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        List<ItemStack> left = takeLoose(player);
        for (ItemEntity item : List.copyOf(LYING.keySet())) {
            if (player.getUUID().equals(LYING.get(item))) {
                LYING.remove(item);
                left.add(item.getItem().copy());
                item.discard();
            }
        }
        if (!left.isEmpty()) {
            Belly.keepThings(player.server, player.getUUID(), left);
            Tremor.LOGGER.info("Hollow rules: {} logged out, {} loose stacks from the hollow go into the belly",
                    player.getGameProfile().getName(), left.size());
        }
    }

    /** Takes what is held loose for the player out of the rules' keeping; the list is the caller's. */
    public static List<ItemStack> takeLoose(ServerPlayer player) {
        List<ItemStack> held = LOOSE.remove(player.getUUID());
        return held == null ? new ArrayList<>() : held;
    }
}
