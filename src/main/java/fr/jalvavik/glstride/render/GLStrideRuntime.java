/*
 * Decides whether direct state access and the buffer pool may be used, combining config flags, the
 * render thread check and a cached OpenGL 4.5 capability probe, and holds shared counters for the
 * renderer's upload and pool activity.
 */
package fr.jalvavik.glstride.render;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.jalvavik.glstride.config.GLStrideConfig;

import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.opengl.GL;

public final class GLStrideRuntime {
    /**
     * Null until a probe succeeds; after that the cached answer is reused.
     */
    private static volatile Boolean directStateAccess;

    public static final AtomicLong vertexUploads = new AtomicLong();
    public static final AtomicLong indexUploads = new AtomicLong();
    public static final AtomicLong textureUpdates = new AtomicLong();
    public static final AtomicLong depthCopies = new AtomicLong();
    public static final AtomicLong framebufferClears = new AtomicLong();
    public static final AtomicLong pooledAcquires = new AtomicLong();
    public static final AtomicLong pooledReturns = new AtomicLong();

    private GLStrideRuntime() {
    }

    public static boolean useDirectStateAccess() {
        GLStrideConfig config = GLStrideConfig.get();
        // Config and thread are checked on every call, so turning a flag off takes effect without
        // clearing the cache.
        if (!config.enabled || !config.directStateAccess || !RenderSystem.isOnRenderThreadOrInit()) {
            return false;
        }

        Boolean cached = directStateAccess;
        if (cached != null) return cached;

        try {
            cached = GL.getCapabilities().OpenGL45;
            directStateAccess = cached;
            return cached;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    public static boolean useBufferPool() {
        GLStrideConfig config = GLStrideConfig.get();
        return config.enabled
                && config.vertexBufferPool
                && config.maximumPooledBuffers > 0
                && useDirectStateAccess();
    }
}
