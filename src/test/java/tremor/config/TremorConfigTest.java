package tremor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TremorConfigTest {

    /** The container the loader hands to Tremor's constructor; only its id matters here. */
    private static final ModContainer TREMOR = new ModContainer("tremor") {};

    @Test
    void theCommonFileIsReadAndWhatItLeavesOutKeepsItsDefault(@TempDir Path dir) throws IOException {
        // One top-level value and one in the lair section changed; everything else left out.
        Files.writeString(dir.resolve("tremor-common.toml"), "nodeCapacity = 24\n\n[lair]\nstages = 6\n");

        // As Tremor registers it, then as the loader reads the common configs from their folder.
        ModConfig config = ConfigTracker.INSTANCE.registerConfig(ModConfig.Type.COMMON, TremorConfig.COMMON_SPEC, TREMOR);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, dir);

        assertEquals("tremor-common.toml", config.getFileName());
        assertEquals(24, TremorConfig.COMMON.nodeCapacity.getAsInt());
        assertEquals(6, TremorConfig.COMMON.lair.stages.getAsInt());
        assertEquals(TremorConfig.COMMON.syncInterval.getDefault(), TremorConfig.COMMON.syncInterval.get());
    }
}
