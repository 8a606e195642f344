// Stand-in for Simple Voice Chat's VoicechatApi: makes Opus decoders.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {
    OpusDecoder createDecoder();
}
