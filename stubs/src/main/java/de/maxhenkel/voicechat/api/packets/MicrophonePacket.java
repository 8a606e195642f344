// Stand-in for Simple Voice Chat's MicrophonePacket: one frame of Opus-encoded speech.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    boolean isWhispering();
}
