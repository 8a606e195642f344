// Stand-in for Simple Voice Chat's ServerPlayer: the player behind a voice connection.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {
    UUID getUuid();
}
