package tremor.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import tremor.sound.TrialCue;

/**
 * One trial cue playing on the client. Its level and pitch glide toward the values last aimed at, one step per tick, so a change never jumps.
 */
final class TrialSound extends AbstractTickableSoundInstance
{
    /** The most the pitch moves toward its aim in one tick. */
    private static final float PITCH_TURN = 0.02f;

    final TrialCue cue;
    final char variant;

    private final float loudness;
    /** Ticks after which the sound stops itself; 0 for no limit. */
    private final int life;

    /** The level asked for, the level playing now, and the pitch asked for; level and pitch glide toward their aims in {@link #tick}. */
    private float aim, gain, tone;
    /** The most the level moves toward its aim in one tick. */
    private float turn;
    private int age;
    private boolean ending;
    /** When set, the room's presence ({@link TrialSounds#place()}) does not lower this cue. */
    private boolean dark;

    TrialSound(TrialCue cue, char variant, boolean looping, Vec3 at, float loudness, float pitch, int life)
    {
        super(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tremor", cue.event(variant))),
                // The cue's mix names the sound source it plays under.
                SoundSource.valueOf(cue.mix.name()), SoundInstance.createUnseededRandom());
        this.cue = cue;
        this.variant = variant;
        this.loudness = loudness;
        this.life = life;
        this.looping = looping;
        this.delay = 0;
        // With no position, the sound plays relative to the listener, and level() leaves out the
        // distance falloff.
        this.relative = at == null;
        this.attenuation = Attenuation.NONE; // the falloff is worked out in level() from cue.range
        if (at != null)
        {
            move(at);
        }
        // Pitch starts at its aim, so there is no glide on the first ticks.
        this.tone = this.pitch = Mth.clamp(pitch, 0.5f, 2.0f);
        // A one-shot starts at its full level; a loop starts silent and fades in over cue.fade ticks once aimed.
        this.aim = this.gain = looping ? 0.0f : 1.0f;
        // Math.max(1, ...) keeps a zero fade from dividing by zero; such a cue then reaches its
        // aim in one tick. A one-shot gets 1/FADE, so 0.125 per tick.
        this.turn = 1.0f / Math.max(1, looping ? cue.fade : TrialSounds.FADE);
        this.dark = cue.dark;
        this.volume = level();
    }

    /** Lets the sound start while its level is still zero. */
    @Override
    public boolean canStartSilent()
    {
        return true;
    }

    void move(Vec3 at)
    {
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
    }

    /**
     * Set how loud and how high the cue should be from here on; both glide there over the following ticks.
     *
     * @param loudness 0..1 of the cue's own level.
     * @param pitch    pitch multiplier, kept within 0.5..2.
     */
    void aim(double loudness, double pitch)
    {
        this.aim = (float) Mth.clamp(loudness, 0.0, 1.0);
        this.tone = (float) Mth.clamp(pitch, 0.5, 2.0);
    }

    /** Fade out and stop once silent. */
    void end()
    {
        this.aim = 0.0f;
        this.ending = true;
        // Fade out over at most FADE ticks.
        this.turn = Math.max(this.turn, 1.0f / TrialSounds.FADE);
    }

    void dark(boolean dark)
    {
        this.dark = dark;
    }

    /** The level currently aimed at. */
    float aimed()
    {
        return this.aim;
    }

    @Override
    public void tick()
    {
        this.age++;
        // The level moves at most turn per tick. With turn 0.125, going from 1 down to 0 takes 8
        // ticks.
        this.gain += Mth.clamp(this.aim - this.gain, -this.turn, this.turn);
        // Going from pitch 1.0 to 1.5 takes 25 ticks at 0.02 per tick.
        this.pitch += Mth.clamp(this.tone - this.pitch, -PITCH_TURN, PITCH_TURN);

        // A loop whose aim is zero stops as soon as its level is zero. This includes a new loop
        // that has not been aimed above zero before its first tick, so aiming a loop at 0 ends it
        // rather than muting it. A one-shot stops at silence only after end().
        if ((this.gain <= 0.0f && (this.ending || (this.looping && this.aim <= 0.0f)))
                || (this.life > 0 && this.age >= this.life))
        {
            stop();
            return;
        }
        this.volume = level();
    }

    /** The volume to play at now: the cue's level times the player's trim, the room's presence unless dark, the fade near the end of a limited life, and the distance falloff for placed cues with a range. */
    private float level()
    {
        float v = this.cue.volume * this.loudness * this.gain * TrialSounds.trim(this.cue);

        if (!this.dark)
        {
            v *= TrialSounds.place();
        }
        if (this.life > 0)
        {
            // A sound with a limited life fades out over its last 8 ticks.
            v *= Mth.clamp((this.life - this.age) / 8.0f, 0.0f, 1.0f);
        }
        if (this.cue.range > 0 && !this.relative)
        {
            Vec3 ear = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // Linear falloff to zero at cue.range. With a range of 16 and the listener 4 away, the
            // factor is 0.75.
            v *= Mth.clamp(1.0f - (float) Math.sqrt(ear.distanceToSqr(this.x, this.y, this.z)) / this.cue.range, 0.0f, 1.0f);
        }
        return v;
    }
}
