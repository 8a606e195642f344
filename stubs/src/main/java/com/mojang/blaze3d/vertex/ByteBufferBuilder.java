// Stand-in for Mojang's ByteBufferBuilder: counts the bytes reserved by the meshes built into it; no native memory.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private long capacity;
    private long used;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    /** Takes room for one vertex, doubling the capacity when full. */
    void reserve(int bytes) {
        if (closed) {
            throw new IllegalStateException("Buffer has been freed");
        }
        used += bytes;
        while (used > capacity) {
            capacity *= 2;
        }
    }

    /** A built mesh hands its bytes back when closed. */
    void release(long bytes) {
        used = Math.max(0, used - bytes);
    }

    @Override
    public void close() {
        closed = true;
        used = 0;
    }
}
