package tremor.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import tremor.config.TremorConfig;

/**
 * Hints in the action bar, each shown at most once per session and only if hints are enabled
 * in the client config.
 */
public final class Hints {
    private static final Set<String> SHOWN = new HashSet<>();

    private Hints() {}

    public static void show(String hint) {
        // With hints off nothing is recorded, so turning hints on later still shows each hint
        // once. A repeat fails add and is dropped.
        if (!TremorConfig.CLIENT.hints.get() || !SHOWN.add(hint)) return;
        Minecraft.getInstance().gui.setOverlayMessage(Component.translatable("tremor.hint." + hint), false);
    }
}
