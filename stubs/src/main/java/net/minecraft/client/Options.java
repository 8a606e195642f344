// Stand-in for Minecraft's Options: the game's key mappings and the few settings the mod reads, at their defaults.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT,
            "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT,
            "key.categories.gameplay");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", GLFW.GLFW_KEY_F5, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    public boolean hideGui;
    public String languageCode = "en_us";
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("options.graphics", GraphicsStatus.FANCY);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);

    /**
     * Every setting starts at its hard-coded default here and nothing is read from or saved to an
     * options file, as Minecraft's Options does.
     */
    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i, "key.categories.inventory");
        }
        for (SoundSource s : SoundSource.values()) {
            soundVolumes.put(s, new OptionInstance<>("soundCategory." + s.getName(), 1.0));
        }
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    public OptionInstance<Double> screenEffectScale() {
        return screenEffectScale;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    /**
     * Always the client's own setting here, where Minecraft uses the server's view distance when
     * the server has sent one.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    /** The volume of a category times the master volume, as the sound engine plays it. */
    public float getSoundSourceVolume(SoundSource source) {
        double v = soundVolumes.get(source).get();
        return (float) (source == SoundSource.MASTER ? v : v * soundVolumes.get(SoundSource.MASTER).get());
    }
}
