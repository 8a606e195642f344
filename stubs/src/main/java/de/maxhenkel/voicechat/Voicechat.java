// Stand-in for Simple Voice Chat itself, as a mod: at setup it loads the classes marked @ForgeVoicechatPlugin and hands
// each the API; each microphone packet a player's client sends goes to the listeners they registered. Its audio frames
// are plain 16-bit little-endian PCM here, not Opus: the decoder only reads the samples back.
package de.maxhenkel.voicechat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@Mod("voicechat")
public final class Voicechat {
    /** The plugins' listeners, by the event type they registered for. */
    private static final Map<Class<?>, List<Consumer<Event>>> LISTENERS = new HashMap<>();

    /** Makes decoders of plain PCM frames. */
    private static final VoicechatApi API = () -> new OpusDecoder() {
        private boolean closed;

        @Override
        public short[] decode(byte[] data) {
            // Gives half as many samples as bytes and drops an odd last byte, where an Opus
            // decoder's count follows the frame's duration.
            short[] pcm = new short[data.length / 2];
            for (int i = 0; i < pcm.length; i++) {
                // The low byte comes first and the high byte keeps its sign: bytes 0x34, 0x12 give
                // 0x1234, and 0x00, 0x80 give -32768.
                pcm[i] = (short) (data[2 * i] & 0xFF | data[2 * i + 1] << 8);
            }
            return pcm;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        // Empty, because no state carries over between frames here, unlike an Opus decoder, whose
        // state this would clear.
        @Override
        public void resetState() {
        }

        @Override
        public void close() {
            // Only sets the flag, and decode still works afterwards, where Simple Voice Chat frees
            // its native decoder.
            closed = true;
        }
    };

    public Voicechat(IEventBus modBus) {
        modBus.addListener(FMLCommonSetupEvent.class, event -> loadPlugins());
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            UUID id = event.getEntity().getUUID();
            post(PlayerDisconnectedEvent.class, (PlayerDisconnectedEvent) () -> id);
        });
    }

    @SuppressWarnings("unchecked")
    private static void loadPlugins() {
        for (Class<?> type : ModLoader.annotated(ForgeVoicechatPlugin.class)) {
            try {
                VoicechatPlugin plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
                plugin.initialize(API);
                plugin.registerEvents(new de.maxhenkel.voicechat.api.events.EventRegistration() {
                    @Override
                    public <T extends Event> void registerEvent(Class<T> event, Consumer<T> listener) {
                        LISTENERS.computeIfAbsent(event, e -> new ArrayList<>()).add((Consumer<Event>) listener);
                    }
                });
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load voice chat plugin " + type.getName(), e);
            }
        }
    }

    private static void post(Class<? extends Event> type, Event event) {
        for (Consumer<Event> listener : LISTENERS.getOrDefault(type, List.of())) {
            listener.accept(event);
        }
    }

    /** One microphone packet from a player's client: its audio frame and whether it was whispered. */
    public static void microphone(UUID player, byte[] audio, boolean whispering) {
        ServerPlayer sender = () -> player;
        VoicechatConnection connection = () -> sender;
        MicrophonePacket packet = new MicrophonePacket() {
            @Override
            public byte[] getOpusEncodedData() {
                return audio;
            }

            @Override
            public boolean isWhispering() {
                return whispering;
            }
        };
        post(MicrophonePacketEvent.class, new MicrophonePacketEvent() {
            @Override
            public VoicechatConnection getSenderConnection() {
                return connection;
            }

            @Override
            public MicrophonePacket getPacket() {
                return packet;
            }
        });
    }
}
