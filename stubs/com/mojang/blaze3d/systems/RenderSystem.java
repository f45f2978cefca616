package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL30C;

/** Stand-in for the game's render system: the render thread and vertex array deletion. */
public final class RenderSystem {
    private static Thread renderThread;

    private RenderSystem() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThreadOrInit() {
        return renderThread == null || renderThread == Thread.currentThread();
    }

    public static void glDeleteVertexArrays(int array) {
        GL30C.glDeleteVertexArrays(array);
    }

    /** The game's shared sequential index buffer; the stand-in never makes one. */
    public static final class AutoStorageIndexBuffer {
    }
}
