/*
 * Allocates the framebuffer and its textures once, at the size given to the constructor, and every
 * operation works by binding a framebuffer or texture and ends by binding 0.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL30C;

/**
 * Stand-in for the game's render target: a framebuffer with a colour texture and, with useDepth, a
 * depth texture, worked by binding them.
 */
public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId;
    protected int colorTextureId;
    public int filterMode;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(int width, int height, boolean useDepth) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        this.useDepth = useDepth;
        this.frameBufferId = GL30C.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, this.frameBufferId);
        this.colorTextureId = attach(GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_RGBA8, GL30C.GL_RGBA, GL30C.GL_UNSIGNED_BYTE);
        if (useDepth) {
            attach(GL30C.GL_DEPTH_ATTACHMENT, GL30C.GL_DEPTH_COMPONENT32F, GL30C.GL_DEPTH_COMPONENT, GL30C.GL_FLOAT);
        }
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
        this.setFilterMode(GL30C.GL_NEAREST, true);
    }

    private int attach(int attachment, int internalFormat, int format, int type) {
        int texture = GL30C.glGenTextures();
        GlStateManager._bindTexture(texture);
        GL30C.glTexImage2D(GL30C.GL_TEXTURE_2D, 0, internalFormat, this.width, this.height, 0, format, type, (ByteBuffer) null);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, attachment, GL30C.GL_TEXTURE_2D, texture, 0);
        return texture;
    }

    public void setFilterMode(int filterMode, boolean force) {
        if (force || filterMode != this.filterMode) {
            this.filterMode = filterMode;
            GlStateManager._bindTexture(this.colorTextureId);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MIN_FILTER, filterMode);
            GL30C.glTexParameteri(GL30C.GL_TEXTURE_2D, GL30C.GL_TEXTURE_MAG_FILTER, filterMode);
            GlStateManager._bindTexture(0);
        }
    }

    public void copyDepthFrom(RenderTarget other) {
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, other.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, this.frameBufferId);
        GL30C.glBlitFramebuffer(0, 0, other.width, other.height, 0, 0, this.width, this.height,
                GL30C.GL_DEPTH_BUFFER_BIT, GL30C.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }

    public void clear(boolean clearError) {
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, this.frameBufferId);
        GlStateManager._viewport(0, 0, this.viewWidth, this.viewHeight);
        GlStateManager._clearColor(this.clearChannels[0], this.clearChannels[1], this.clearChannels[2], this.clearChannels[3]);
        int mask = GL30C.GL_COLOR_BUFFER_BIT;
        if (this.useDepth) {
            GlStateManager._clearDepth(1.0D);
            mask |= GL30C.GL_DEPTH_BUFFER_BIT;
        }
        GL30C.glClear(mask);
        if (clearError) {
            GlStateManager._getError();
        }
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }
}
