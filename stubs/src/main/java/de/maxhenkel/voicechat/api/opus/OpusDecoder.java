// Stand-in for Simple Voice Chat's OpusDecoder: decodes Opus frames to 48 kHz mono PCM.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    boolean isClosed();

    void resetState();

    void close();
}
