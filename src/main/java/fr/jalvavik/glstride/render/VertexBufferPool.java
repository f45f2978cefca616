/*
 * Hands out buffer names, reusing released ones when pooling is allowed and otherwise creating
 * fresh ones; release empties a name's storage and keeps it up to the configured limit, deleting
 * the rest.
 */
package fr.jalvavik.glstride.render;

import com.mojang.blaze3d.platform.GlStateManager;

import fr.jalvavik.glstride.config.GLStrideConfig;

import java.util.ArrayDeque;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL45C;

public final class VertexBufferPool {
    private static final ArrayDeque<Integer> buffers = new ArrayDeque<>();

    private VertexBufferPool() {
    }

    public static synchronized int acquire() {
        if (GLStrideRuntime.useBufferPool()) {
            // Paired with addLast in release, so the most recently returned name is reused first.
            Integer buffer = buffers.pollLast();
            if (buffer != null) {
                BufferUploadManager.forget(buffer);
                GLStrideRuntime.pooledAcquires.incrementAndGet();
                return buffer;
            }
        }

        int buffer = GLStrideRuntime.useDirectStateAccess() ? GL45C.glCreateBuffers() : GlStateManager._glGenBuffers();
        // Clearing tracking makes the first upload to this name allocate storage.
        BufferUploadManager.forget(buffer);
        return buffer;
    }

    public static synchronized void release(int buffer) {
        if (buffer < 0) return;

        BufferUploadManager.forget(buffer);
        GLStrideConfig config = GLStrideConfig.get();
        // With a limit of 8 and 8 names held, the buffer is deleted instead.
        if (GLStrideRuntime.useBufferPool() && buffers.size() < config.maximumPooledBuffers) {
            // Drop the old storage before keeping the name for reuse.
            GL45C.glNamedBufferData(buffer, 0L, GL15C.GL_STREAM_DRAW);
            buffers.addLast(buffer);
            GLStrideRuntime.pooledReturns.incrementAndGet();
        } else {
            GlStateManager._glDeleteBuffers(buffer);
        }
    }

    public static synchronized int size() {
        return buffers.size();
    }
}
