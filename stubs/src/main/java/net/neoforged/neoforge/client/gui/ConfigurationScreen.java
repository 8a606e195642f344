// Stand-in for NeoForge's ConfigurationScreen: lists every config value of one mod (file by file, "path = value"); closing it returns to the screen that opened it.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private static final int LINE = 10;

    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    /** The lines shown: each of the mod's config files, then its values as "path = value". */
    private List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<ModConfig.Type, Set<ModConfig>> set : ConfigTracker.INSTANCE.configSets().entrySet()) {
            for (ModConfig config : set.getValue()) {
                if (!config.getModId().equals(mod.getModId())) {
                    continue;
                }
                out.add(config.getFileName() + " (" + set.getKey().extension() + ")");
                values(config.getSpec().getValues(), "", out);
            }
        }
        return out;
    }

    private static void values(UnmodifiableConfig config, String prefix, List<String> out) {
        // Sorted by key, so the list reads the same on every open.
        Map<String, Object> sorted = new TreeMap<>(config.valueMap());
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            String path = prefix + e.getKey();
            if (e.getValue() instanceof UnmodifiableConfig section) {
                values(section, path + ".", out);
            } else if (e.getValue() instanceof ModConfigSpec.ConfigValue<?> value) {
                out.add("  " + path + " = " + value.get());
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        int y = 24;
        for (String line : lines()) {
            graphics.drawString(font, line, 8, y, 0xE0E0E0);
            y += LINE;
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
