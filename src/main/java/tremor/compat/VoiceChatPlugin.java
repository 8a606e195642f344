/*
 * Takes each microphone packet from the voice chat API, decodes its Opus data to PCM with a
 * decoder kept per player, and passes the PCM's level and the whisper flag to Voices.heard.
 * Nothing is reported until initialize has stored the API, because onMicrophone drops packets
 * while it is null. The packet and disconnect handlers share the decoder map, which is a
 * concurrent map, and each decoder is locked while it is checked, reset, decoded or closed.
 */
package tremor.compat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tremor.Tremor;
import tremor.hearing.Voices;

/**
 * Simple Voice Chat plugin. Each microphone packet is decoded and its level, along with whether
 * it was whispered, is handed to {@link Voices}. A decoder is kept for every player that is
 * talking, reset on an empty packet, and closed when that player disconnects.
 */
@ForgeVoicechatPlugin
public final class VoiceChatPlugin implements VoicechatPlugin {
    /**
     * Volatile so a handler thread sees the value initialize stored; onMicrophone copies it to a
     * local so the null check and the use see the same value.
     */
    private volatile VoicechatApi api;
    /**
     * Filled lazily on a player's first packet and emptied on disconnect.
     */
    private final Map<UUID, OpusDecoder> decoders = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "tremor";
    }

    @Override
    public void initialize(VoicechatApi api) {
        this.api = api;
        Tremor.LOGGER.info("Simple Voice Chat found: the tremor hears players speak");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophone);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::onDisconnected);
    }

    private void onMicrophone(MicrophonePacketEvent event) {
        var sender = event.getSenderConnection();
        var voicechat = api;
        if (sender == null || voicechat == null || sender.getPlayer() == null) {
            return;
        }
        var player = sender.getPlayer().getUuid();
        var opus = event.getPacket().getOpusEncodedData();
        // computeIfAbsent yields one decoder per player, even when packets from one player race.
        var decoder = decoders.computeIfAbsent(player, id -> voicechat.createDecoder());
        short[] pcm;
        synchronized (decoder) {
            // A disconnect may have removed and closed this decoder after it was fetched, so it is
            // checked under the same lock close takes.
            if (decoder.isClosed()) {
                return;
            }
            if (opus == null || opus.length == 0) {
                decoder.resetState();
                return;
            }
            pcm = decoder.decode(opus);
        }
        // Runs outside the lock, after the PCM has been produced.
        Voices.heard(player, Voices.level(pcm), event.getPacket().isWhispering());
    }

    private void onDisconnected(PlayerDisconnectedEvent event) {
        // Removing before closing means a later packet from the same player gets a fresh decoder.
        var decoder = decoders.remove(event.getPlayerUuid());
        if (decoder != null) {
            synchronized (decoder) {
                if (!decoder.isClosed()) {
                    decoder.close();
                }
            }
        }
    }
}
