// Stand-in for FML's mod loading: finds the classes annotated @Mod on the class path, builds each with its own mod bus
// and container, then posts the loading events — RegisterEvent per registry, payload registration, configs, common setup.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads mods on the calling thread in one pass. NeoForge's loader instead reads mod metadata, runs
 * its stages with parallel dispatch and reports failures as mod loading errors rather than
 * IllegalStateException.
 */
public final class ModLoader {
    /** The registries in the order their RegisterEvents go out: vanilla's order, then whatever else a mod filled. */
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(Registries.SOUND_EVENT,
            NeoForgeRegistries.Keys.FLUID_TYPES, Registries.FLUID, Registries.MOB_EFFECT, Registries.BLOCK, Registries.PARTICLE_TYPE,
            Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.ITEM, Registries.TRIGGER_TYPE);

    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    /** The loader this stand-in plays, as the mod list names it. */
    private static final String NEOFORGE_VERSION = "21.1";

    private ModLoader() {
    }

    public static void postModEvent(Event event) {
        for (IEventBus bus : MOD_BUSES) {
            bus.post(event);
        }
    }

    /** Loads every mod for a side, with its configs read from configDir. */
    public static void load(Dist dist, Path configDir) {
        FMLEnvironment.dist = dist;
        net.neoforged.fml.loading.FMLPaths.loadAbsolutePaths(configDir.toAbsolutePath().getParent());
        ModList.get().add(new ModContainer("neoforge") {
            @Override
            public ModInfo getModInfo() {
                // A fixed version text, not the running NeoForge's full version.
                return new ModInfo("neoforge", new Version(NEOFORGE_VERSION));
            }
        });
        // The vanilla content registers as its classes load, before any mod's, as the game's bootstrap does.
        net.minecraft.world.item.Items.AIR.asItem();
        for (Class<?> type : annotated(Mod.class)) {
            Mod mod = type.getAnnotation(Mod.class);
            if (!List.of(mod.dist()).contains(dist)) {
                continue;
            }
            IEventBus bus = BusBuilder.builder().markerType(net.neoforged.fml.event.IModBusEvent.class).build();
            ModContainer container = ModList.get().getModContainerById(mod.value()).map(c -> (ModContainer) c)
                    .orElseGet(() -> new ModContainer(mod.value()) {
                    });
            ModList.get().add(container);
            MOD_BUSES.add(bus);
            construct(type, bus, container);
        }
        List<Registry<?>> all = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : ORDER) {
            all.add(BuiltInRegistries.registry(cast(key)));
        }
        for (Registry<?> r : BuiltInRegistries.all()) {
            if (!all.contains(r)) {
                all.add(r);
            }
        }
        for (Registry<?> r : all) {
            postModEvent(new RegisterEvent(r));
        }
        postModEvent(new RegisterPayloadHandlersEvent());
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configDir);
        if (dist.isClient()) {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, configDir);
        }
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        // Mods see common setup on this thread, one bus after another in load order. NeoForge
        // posts this event to mods in parallel and runs the queued work on the main thread
        // afterward.
        postModEvent(setup);
        setup.runQueuedWork();
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<? extends Registry<T>> cast(ResourceKey<? extends Registry<?>> key) {
        return (ResourceKey<? extends Registry<T>>) key;
    }

    private static void construct(Class<?> type, IEventBus bus, ModContainer container) {
        try {
            // Takes the first public constructor and passes null for any parameter type other than
            // the bus, container or side. NeoForge's loader rejects a mod constructor with other
            // parameter types.
            for (Constructor<?> c : type.getConstructors()) {
                Class<?>[] p = c.getParameterTypes();
                Object[] args = new Object[p.length];
                for (int i = 0; i < p.length; i++) {
                    args[i] = p[i] == IEventBus.class ? bus : p[i] == ModContainer.class ? container
                            : p[i] == Dist.class ? FMLEnvironment.dist : null;
                }
                c.newInstance(args);
                return;
            }
            throw new IllegalStateException(type + " has no public constructor");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod class " + type.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /** The classes on the class path annotated with the given annotation (@Mod, or another mod's own marker). */
    public static List<Class<?>> annotated(Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Class<?>> out = new ArrayList<>();
        // Finds mods by searching each class file's bytes for the annotation's type descriptor,
        // then keeps only the classes that really carry it. Jars whose path contains .m2 are
        // skipped. NeoForge instead scans the mod files it discovers from their metadata.
        byte[] marker = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        java.util.Set<String> entries = new java.util.LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(java.io.File.pathSeparator)));
        try {
            // A launcher that runs inside another program (a build tool) has the project on its own class loader.
            for (java.net.URL root : java.util.Collections.list(ModLoader.class.getClassLoader().getResources(""))) {
                if (root.getProtocol().equals("file")) {
                    entries.add(Path.of(root.toURI()).toString());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        for (String entry : entries) {
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> files = Files.walk(path)) {
                        for (Path f : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                            if (contains(Files.readAllBytes(f), marker)) {
                                out.add(load(path.relativize(f).toString()));
                            }
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.exists(path) && !entry.contains(".m2")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        Enumeration<JarEntry> en = jar.entries();
                        while (en.hasMoreElements()) {
                            JarEntry je = en.nextElement();
                            if (je.getName().endsWith(".class")) {
                                try (InputStream in = jar.getInputStream(je)) {
                                    if (contains(in.readAllBytes(), marker)) {
                                        out.add(load(je.getName()));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + entry, e);
            }
        }
        out.removeIf(c -> c == null || c.getAnnotation(annotation) == null);
        return new ArrayList<>(new java.util.LinkedHashSet<>(out));
    }

    /** The class a file under a class path root holds, or null when the root was not really a root for it. */
    private static Class<?> load(String file) {
        String name = file.replace('\\', '/').replace('/', '.').substring(0, file.length() - ".class".length());
        try {
            return Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (data[i + j] != marker[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
