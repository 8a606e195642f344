// Stand-in for Minecraft's LerpingBossEvent: the client's copy of a boss bar; in process it follows the server's bar.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    private final BossEvent source;
    private final UUID id;
    private float targetPercent;
    private long setTime;

    public LerpingBossEvent(UUID id, BossEvent source) {
        super(source.getName(), source.getColor(), source.getOverlay());
        this.id = id;
        this.source = source;
        this.targetPercent = source.getProgress();
        this.progress = targetPercent;
        this.setTime = System.currentTimeMillis();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public Component getName() {
        return source.getName();
    }

    /** A new target: the bar eases to it from where it is shown now. */
    @Override
    public void setProgress(float progress) {
        this.progress = shown();
        this.targetPercent = progress;
        this.setTime = System.currentTimeMillis();
    }

    /** Eases toward the server's progress over 100 ms. */
    @Override
    public float getProgress() {
        if (source.getProgress() != targetPercent) {
            setProgress(source.getProgress());
        }
        return shown();
    }

    private float shown() {
        float t = Math.min(1F, (System.currentTimeMillis() - setTime) / 100F);
        return progress + (targetPercent - progress) * t;
    }
}
