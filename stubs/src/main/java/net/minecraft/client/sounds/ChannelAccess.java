// Stand-in for Minecraft's ChannelAccess: the sound engine's channels, each reached through a handle; work on a channel runs on the executor given (the client thread here: there is no sound thread).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.blaze3d.audio.Channel;

public class ChannelAccess {
    private final List<ChannelHandle> channels = new ArrayList<>();
    private final Executor executor;

    public ChannelAccess(Executor executor) {
        this.executor = executor;
    }

    /** A new channel and its handle, or null when no channel can be made. */
    public ChannelHandle createHandle() {
        Channel channel = Channel.create();
        if (channel == null) {
            return null;
        }
        ChannelHandle handle = new ChannelHandle(channel);
        channels.add(handle);
        return handle;
    }

    public void executeOnChannels(Consumer<Stream<Channel>> task) {
        executor.execute(() -> task.accept(channels.stream().map(h -> h.channel).filter(c -> c != null)));
    }

    /** Drops the handles whose channel has been released. */
    public void scheduleTick() {
        channels.removeIf(ChannelHandle::isStopped);
    }

    public void clear() {
        channels.forEach(ChannelHandle::release);
        channels.clear();
    }

    public class ChannelHandle {
        Channel channel;
        boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void execute(Consumer<Channel> task) {
            executor.execute(() -> {
                if (channel != null) {
                    task.accept(channel);
                }
            });
        }

        public void release() {
            stopped = true;
            if (channel != null) {
                channel.destroy();
                channel = null;
            }
        }
    }
}
