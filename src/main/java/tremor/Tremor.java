/*
 * Bootstraps the mod when NeoForge constructs it with the mod event bus and its container. Configs
 * come first, then content registration on the mod bus, then a long run of static handlers on the
 * game bus that tie each subsystem to level, player, block and server events. Nothing here holds
 * state: the handlers keep their own, and where several react to one event the priority argument
 * fixes which sees it first. Hollow endings run through callbacks kept by HollowManager rather
 * than through the bus.
 */
package tremor;

import com.mojang.logging.LogUtils;

import net.minecraft.world.level.block.DispenserBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

import tremor.advancement.TremorTriggers;
import tremor.awakening.AwakeningManager;
import tremor.awakening.Craters;
import tremor.awakening.EdgeExits;
import tremor.awakening.Outcomes;
import tremor.block.TremorBlocks;
import tremor.command.TremorCommands;
import tremor.config.TremorConfig;
import tremor.debug.DebugParticles;
import tremor.debug.DebugProbe;
import tremor.depth.Depth;
import tremor.depth.Slides;
import tremor.depth.TrialRules;
import tremor.depth.TrialRuns;
import tremor.effect.TremorEffects;
import tremor.entity.Crown;
import tremor.entity.Devour;
import tremor.entity.Frenzy;
import tremor.entity.Gnaw;
import tremor.entity.Listeners;
import tremor.entity.ResonanceArrows;
import tremor.entity.Ritual;
import tremor.entity.Routes;
import tremor.entity.StalactiteCrawlers;
import tremor.entity.Traps;
import tremor.entity.TremorManager;
import tremor.fluid.OilEffects;
import tremor.fluid.TremorFluids;
import tremor.hearing.VibrationListener;
import tremor.hearing.Voices;
import tremor.hollow.CarefulPull;
import tremor.hollow.HollowDigging;
import tremor.hollow.HollowEntities;
import tremor.hollow.HollowLight;
import tremor.hollow.HollowManager;
import tremor.hollow.HollowRules;
import tremor.hollow.Marks;
import tremor.hollow.SprintLock;
import tremor.hollow.cut.Membranes;
import tremor.hollow.level.HollowLevels;
import tremor.item.TremorItems;
import tremor.lair.LairEntities;
import tremor.lair.LairGen;
import tremor.lair.Lairs;
import tremor.lair.WorldLairs;
import tremor.network.TremorNetwork;
import tremor.sound.TremorSounds;
import tremor.spawn.NaturalSpawner;
import tremor.wasteland.BellyEnding;
import tremor.wasteland.Swallowing;
import tremor.wasteland.Wasteland;
import tremor.wasteland.WastelandScene;
import tremor.world.LevelVoxelView;

/**
 * The loader finds this class by the annotation, and the id must match the mod id declared in the
 * mod's metadata file.
 */
@Mod(Tremor.MODID)
public final class Tremor {
    /**
     * Kept a compile-time constant so it can be used inside the annotation above.
     */
    public static final String MODID = "tremor";
    /**
     * LogUtils.getLogger() names the logger after the calling class, and this one static instance
     * is shared across the mod.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge runs this once during mod construction and passes in the mod bus, which carries
     * lifecycle and registry events. Registrations have to attach here, before those events fire.
     */
    public Tremor(IEventBus modBus, ModContainer container) {
        // The COMMON spec is loaded on both sides, while the CLIENT spec is only loaded on the
        // client. Registering the specs here makes them known before any later load step reads
        // their values.
        container.registerConfig(ModConfig.Type.COMMON, TremorConfig.COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, TremorConfig.CLIENT_SPEC);

        // TremorSwitch is started before any listener exists, and it is ticked later through its
        // server-tick handler.
        TremorSwitch.init();

        // With a bare method reference, the bus works out the event type from the handler's
        // parameter type, so no class argument is needed.
        modBus.addListener(TremorNetwork::register);
        // Each register call is handed the mod bus so that its entries are added when the matching
        // registry event fires.
        TremorSounds.register(modBus);
        TremorEffects.register(modBus);
        TremorBlocks.register(modBus);
        LairEntities.register(modBus);
        LairGen.register(modBus);
        HollowEntities.register(modBus);
        TremorFluids.register(modBus);
        TremorItems.register(modBus);
        TremorTriggers.register(modBus);
        tremor.particle.TremorParticles.register(modBus);

        // Resonance arrows can be fired from dispensers
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(
            () -> DispenserBlock.registerProjectileBehavior(TremorItems.RESONANCE_ARROW.get())
        ));

        // From here on, listeners go on the game bus, which carries runtime events. The mod bus
        // above only sees lifecycle and registry events.
        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(TremorCommands::register);
        game.addListener(HollowDigging::onBreakSpeed);
        game.addListener(HollowDigging::onPlace);
        game.addListener(HollowDigging::onPlayerTick);
        game.addListener(HollowDigging::onChangedDimension);
        game.addListener(HollowLight::onPlayerTick);
        game.addListener(HollowLight::onChangedDimension);
        game.addListener(HollowLight::onPlayerLoggedOut);
        game.addListener(HollowLight::onServerStopped);
        game.addListener(TrialRules::onLivingDamage);
        game.addListener(TrialRules::onUseTotem);
        // LivingDropsEvent has five handlers here, and they run by priority: TrialRules (HIGHEST),
        // HollowRules (HIGH), Frenzy (LOW) and then Devour's player drops (LOWEST). Handlers of
        // equal priority run in the order they were added.
        game.addListener(EventPriority.HIGHEST, LivingDropsEvent.class, TrialRules::onLivingDrops);
        game.addListener(TrialRules::onExperienceDrop);
        game.addListener(TrialRules::onPlayerTick);
        game.addListener(TrialRules::onPlace);
        game.addListener(TrialRules::onBreakSpeed);
        game.addListener(TremorManager::onLevelLoad);
        game.addListener(TremorManager::onLevelUnload);
        game.addListener(TremorManager::onBlockBreak);
        game.addListener(TremorManager::onLevelTick);
        game.addListener(Routes::onLevelTick);
        game.addListener(Routes::onServerStopped);
        game.addListener(Devour::onLevelTick);
        game.addListener(Crown::onLevelTick);
        game.addListener(Devour::onDrops);
        game.addListener(EventPriority.LOWEST, LivingDropsEvent.class, Devour::onPlayerDrops);
        game.addListener(Devour::onToss);
        game.addListener(Devour::onEntityJoin);
        game.addListener(Gnaw::onEntityJoin);
        game.addListener(Devour::onServerStopped);
        game.addListener(Frenzy::onItemToss);
        game.addListener(Frenzy::onLevelTick);
        game.addListener(Frenzy::onServerStopped);
        game.addListener(Ritual::onLevelTick);
        game.addListener(Ritual::onServerStopped);
        game.addListener(StalactiteCrawlers::onLevelTick);
        // At LOWEST this runs after every other break handler. Because it does not opt in to
        // cancelled events, it is skipped when any of them cancels the break.
        game.addListener(EventPriority.LOWEST, StalactiteCrawlers::onBlockBreak);
        game.addListener(StalactiteCrawlers::onServerStopped);
        game.addListener(Listeners::onLevelTick);
        // Same placement as the crawler break handler: last in line, and only for breaks that no
        // earlier handler cancelled.
        game.addListener(EventPriority.LOWEST, Listeners::onBlockBreak);
        game.addListener(Listeners::onServerStopped);
        game.addListener(ResonanceArrows::onEntityJoin);
        game.addListener(ResonanceArrows::onLevelTick);
        game.addListener(ResonanceArrows::onImpact);
        game.addListener(ResonanceArrows::onUseItem);
        game.addListener(Marks::onClone);
        game.addListener(ResonanceArrows::onServerStopped);
        game.addListener(Traps::onLevelTick);
        game.addListener(Traps::onPlayerTick);
        game.addListener(Traps::onLivingDeath);
        game.addListener(EventPriority.LOWEST, Traps::onItemExpire);
        game.addListener(Traps::onServerStopped);
        // WorldLairs adds its own game-bus listeners. Their priorities are set inside it, not by
        // their position in this list.
        WorldLairs.register(game);
        LairGen.registerGame(game);
        game.addListener(Voices::onLevelTick);
        game.addListener(Voices::onPlayerLoggedIn);
        // The true argument makes this handler receive the event even after another handler has
        // cancelled it. At LOWEST it sees the final cancelled state and neighbor list.
        game.addListener(EventPriority.LOWEST, true, BlockEvent.NeighborNotifyEvent.class, TremorManager::onNeighborNotify);
        // Detonate cannot be cancelled, but handlers can edit its affected block and entity lists.
        // Running at LOWEST means this one sees those lists after every other handler has changed
        // them.
        game.addListener(EventPriority.LOWEST, ExplosionEvent.Detonate.class, TremorManager::onExplosion);
        // PistonEvent.Post fires once the move has happened. LOWEST puts this after other
        // post-move handlers.
        game.addListener(EventPriority.LOWEST, PistonEvent.Post.class, TremorManager::onPistonMoved);
        game.addListener(TremorManager::onChunkLoad);
        game.addListener(TremorManager::onPlayerLoggedIn);
        game.addListener(TremorManager::onPlayerChangedDimension);
        game.addListener(TremorManager::onPlayerRespawn);
        game.addListener(TremorManager::onServerStopping);
        // Last to see vanilla game events, and skipped when an earlier handler cancels one.
        game.addListener(EventPriority.LOWEST, VanillaGameEvent.class, VibrationListener::onGameEvent);
        // A fall reaches this only after AwakeningManager's HIGHEST fall handler and any
        // normal-priority ones have run, and only if none of them cancelled it.
        game.addListener(EventPriority.LOWEST, LivingFallEvent.class, VibrationListener::onLivingFall);
        game.addListener(LevelVoxelView::onTagsUpdated);
        game.addListener(NaturalSpawner::onLevelTick);
        game.addListener(NaturalSpawner::onLevelUnload);
        game.addListener(DebugParticles::onLevelTick);
        game.addListener(DebugParticles::onServerStopping);
        game.addListener(DebugProbe::onPlayerTick);
        game.addListener(DebugProbe::onPlayerLoggedOut);
        game.addListener(DebugProbe::onServerStopped);
        game.addListener(HollowManager::onServerTick);
        game.addListener(Wasteland::onServerTick);
        game.addListener(Wasteland::onPlayerLoggedOut);
        game.addListener(Wasteland::onLivingDeath);
        game.addListener(Wasteland::onChangedDimension);
        game.addListener(Wasteland::onServerStopping);
        game.addListener(Wasteland::onServerStopped);
        game.addListener(WastelandScene::onChunkLoad);
        game.addListener(WastelandScene::onChunkLoadOld);
        // LOW priority puts this after normal-priority join handlers such as those of Devour, Gnaw
        // and Depth. It does not run if one of them cancels the join.
        game.addListener(EventPriority.LOW, EntityJoinLevelEvent.class, Swallowing::onEntityJoin);
        game.addListener(Swallowing::onPearlLand);
        game.addListener(Swallowing::onServerTick);
        game.addListener(Swallowing::onServerStopped);
        game.addListener(BellyEnding::onServerTick);
        game.addListener(BellyEnding::onPlayerLoggedOut);
        game.addListener(BellyEnding::onLivingDeath);
        game.addListener(BellyEnding::onChangedDimension);
        game.addListener(BellyEnding::onServerStopping);
        game.addListener(BellyEnding::onEntityJoin);
        game.addListener(BellyEnding::onEntityInteract);
        game.addListener(Depth::onServerTick);
        game.addListener(TrialRuns::onServerTick);
        game.addListener(TrialRuns::onServerStopped);
        game.addListener(Depth::onItemToss);
        game.addListener(Depth::onEntityJoin);
        game.addListener(Depth::onBlockDrops);
        game.addListener(Slides::onBlockBreak);
        game.addListener(Slides::onServerTick);
        game.addListener(Slides::onServerStopping);
        game.addListener(Depth::onPlayerLoggedOut);
        game.addListener(Depth::onLivingDeath);
        game.addListener(Depth::onChangedDimension);
        game.addListener(Depth::onServerStopping);
        game.addListener(OilEffects::onPlayerTick);
        // This is the per-tick partner of the init call made before any registration.
        game.addListener(TremorSwitch::onServerTick);
        game.addListener(HollowManager::onPlayerLoggedOut);
        game.addListener(HollowManager::onServerStopped);
        game.addListener(HollowLevels::onServerStopped);
        game.addListener(HollowRules::onRightClickBlock);
        game.addListener(HollowRules::onRightClickItem);
        game.addListener(HollowRules::onToolModification);
        game.addListener(HollowRules::onItemFished);
        game.addListener(HollowRules::onBlockPlace);
        // Listening at LOWEST for EntityPlaceEvent means the placement has already survived every
        // other placement handler, since a cancelled place never reaches this one.
        game.addListener(EventPriority.LOWEST, BlockEvent.EntityPlaceEvent.class, HollowRules::onBlockPlaced);
        // Like TremorManager's neighbor handler, this one also gets cancelled notifications, and
        // it runs at LOWEST. Both are LOWEST, so the earlier registration runs first.
        game.addListener(EventPriority.LOWEST, true, BlockEvent.NeighborNotifyEvent.class, HollowRules::onNeighborNotify);
        game.addListener(HollowRules::onBlockDrops);
        game.addListener(HollowRules::onPistonMove);
        // This runs at the same LOWEST slot as TremorManager's explosion handler, but it was
        // registered later, so it sees the lists after that handler.
        game.addListener(EventPriority.LOWEST, ExplosionEvent.Detonate.class, HollowRules::onExplosion);
        game.addListener(HollowRules::onServerTick);
        game.addListener(HollowRules::onServerStopped);
        game.addListener(HollowRules::onPotentialSpawns);
        game.addListener(HollowRules::onEntityJoinLevel);
        game.addListener(HollowRules::onEntityLeaveLevel);
        game.addListener(HollowRules::onTravelToDimension);
        game.addListener(HollowRules::onEnderPearl);
        // HIGH places HollowRules' drop handling after TrialRules (HIGHEST) but ahead of Frenzy
        // and Devour, so those later handlers see whatever drops it leaves.
        game.addListener(EventPriority.HIGH, LivingDropsEvent.class, HollowRules::onLivingDrops);
        game.addListener(HollowRules::onExperienceDrop);
        // HIGH runs this before the normal-priority logout handlers of HollowManager, Wasteland,
        // BellyEnding, Depth and AwakeningManager.
        game.addListener(EventPriority.HIGH, PlayerEvent.PlayerLoggedOutEvent.class, HollowRules::onPlayerLoggedOut);
        game.addListener(SprintLock::onPlayerTick);
        game.addListener(CarefulPull::onLeftClickBlock);
        game.addListener(CarefulPull::onBreakSpeed);
        game.addListener(CarefulPull::onPlayerTick);
        game.addListener(Membranes::onLevelTick);
        game.addListener(Membranes::onServerStopping);
        game.addListener(AwakeningManager::onLevelTick);
        game.addListener(AwakeningManager::onLevelUnload);
        game.addListener(AwakeningManager::onPlayerLoggedOut);
        game.addListener(AwakeningManager::onPlayerChangedDimension);
        game.addListener(AwakeningManager::onPlayerRespawn);
        game.addListener(AwakeningManager::onPlayerLoggedIn);
        // LOWEST lets every other death handler act first. Because cancelled events are not
        // delivered to it, a death that another handler cancels never reaches it.
        game.addListener(EventPriority.LOWEST, LivingDeathEvent.class, AwakeningManager::onLivingDeath);
        // HIGHEST makes this the first fall handler, ahead of VibrationListener at LOWEST, so it
        // can act on a fall, or cancel it, before the others see it.
        game.addListener(EventPriority.HIGHEST, LivingFallEvent.class, AwakeningManager::onLivingFall);
        // HIGH runs this stop step ahead of the normal-priority stopping handlers, such as
        // TremorManager, Wasteland, Depth and Outcomes.
        game.addListener(EventPriority.HIGH, ServerStoppingEvent.class, AwakeningManager::onServerStopping);
        game.addListener(Craters::onServerTick);
        game.addListener(Craters::onServerStopped);
        game.addListener(Outcomes::onServerStopping);
        // Frenzy's drop handler sits at LOW: after TrialRules and HollowRules, but before Devour's
        // LOWEST player-drop handler.
        game.addListener(EventPriority.LOW, LivingDropsEvent.class, Frenzy::onPlayerDrops);
        game.addListener(EdgeExits::onServerTick);
        game.addListener(EdgeExits::onServerStopped);
        // These are callbacks kept by HollowManager, not bus listeners, so event priority does not
        // apply to them. When and in what order they run is up to HollowManager.
        HollowManager.addEndListener(Outcomes::onHollowEnded);
        HollowManager.addEndListener(AwakeningManager::onHollowEnded);
        HollowManager.addEndListener(HollowLevels::onHollowEnded);
        // Lairs adds its game-bus listeners last, and they run at the priorities Lairs itself
        // chooses.
        Lairs.register(game);
    }
}
