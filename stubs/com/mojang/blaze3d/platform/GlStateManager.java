/*
 * Unlike the game's wrapper, these calls make no render-thread check, and _bindTexture keeps no
 * cache, so a repeated bind still reaches OpenGL.
 */
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL45C;

/** Stand-in for the game's GL state wrapper: each call goes straight to OpenGL. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _glGenBuffers() {
        return GL45C.glGenBuffers();
    }

    public static int _glGenVertexArrays() {
        return GL45C.glGenVertexArrays();
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL45C.glBindBuffer(target, buffer);
    }

    public static void _glDeleteBuffers(int buffer) {
        GL45C.glDeleteBuffers(buffer);
    }

    public static void _bindTexture(int texture) {
        GL45C.glBindTexture(GL45C.GL_TEXTURE_2D, texture);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL45C.glBindFramebuffer(target, framebuffer);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL45C.glViewport(x, y, width, height);
    }

    public static void _clearColor(float red, float green, float blue, float alpha) {
        GL45C.glClearColor(red, green, blue, alpha);
    }

    public static void _clearDepth(double depth) {
        GL45C.glClearDepth(depth);
    }

    public static int _getError() {
        return GL45C.glGetError();
    }
}
