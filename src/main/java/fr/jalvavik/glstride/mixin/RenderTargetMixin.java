/*
 * Replaces three RenderTarget operations with OpenGL 4.5 direct-state-access calls whenever
 * GLStrideRuntime.useDirectStateAccess() is true: setting the color texture's filter, copying
 * depth from another target, and clearing. Each injector runs at the head of the vanilla method;
 * it either returns early to let vanilla run or does the work and cancels. The named calls act on
 * textures and framebuffers without binding them, after which the texture or framebuffer binding
 * is reset to 0 through GlStateManager and a counter in GLStrideRuntime is incremented.
 */
package fr.jalvavik.glstride.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import fr.jalvavik.glstride.render.GLStrideRuntime;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45C;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderTarget.class)
abstract class RenderTargetMixin {
    /**
     * Depth clear value as the one-element array glClearNamedFramebufferfv expects; 1.0 matches
     * the _clearDepth(1.0) recorded in GlStateManager.
     */
    private static final float[] GLSTRIDE_DEPTH_CLEAR = {1.0F};

    @Shadow public int width;
    @Shadow public int height;
    @Shadow public int frameBufferId;
    @Shadow public int filterMode;
    @Shadow public int viewWidth;
    @Shadow public int viewHeight;
    @Shadow @Final public boolean useDepth;
    @Shadow protected int colorTextureId;
    @Shadow @Final private float[] clearChannels;

    @Inject(method = "setFilterMode(IZ)V", at = @At("HEAD"), cancellable = true)
    private void glstride$setFilterMode(int filterMode, boolean force, CallbackInfo callback) {
        // glIsTexture fails for a texture name not created or already deleted; that case, like DSA
        // being off, is left to the vanilla method.
        if (!GLStrideRuntime.useDirectStateAccess() || !GL11C.glIsTexture(this.colorTextureId)) {
            return;
        }

        // An unchanged, unforced mode skips the GL calls, but the vanilla method is still
        // cancelled below.
        if (force || filterMode != this.filterMode) {
            this.filterMode = filterMode;
            GL45C.glTextureParameteri(this.colorTextureId, GL11C.GL_TEXTURE_MIN_FILTER, filterMode);
            GL45C.glTextureParameteri(this.colorTextureId, GL11C.GL_TEXTURE_MAG_FILTER, filterMode);
            // glTextureParameteri binds nothing; texture 0 is bound through GlStateManager so its
            // cache is updated along with GL.
            GlStateManager._bindTexture(0);
            GLStrideRuntime.textureUpdates.incrementAndGet();
        }
        callback.cancel();
    }

    @Inject(method = "copyDepthFrom", at = @At("HEAD"), cancellable = true)
    private void glstride$copyDepthFrom(RenderTarget other, CallbackInfo callback) {
        if (!GLStrideRuntime.useDirectStateAccess()) {
            return;
        }

        // Only the depth bit is copied, with GL_NEAREST as GL requires for depth blits; both
        // rectangles span each target's full size, so targets of different sizes are scaled.
        GL45C.glBlitNamedFramebuffer(
                other.frameBufferId,
                this.frameBufferId,
                0,
                0,
                other.width,
                other.height,
                0,
                0,
                this.width,
                this.height,
                GL11C.GL_DEPTH_BUFFER_BIT,
                GL11C.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GLStrideRuntime.depthCopies.incrementAndGet();
        callback.cancel();
    }

    @Inject(method = "clear", at = @At("HEAD"), cancellable = true)
    private void glstride$clear(boolean clearError, CallbackInfo callback) {
        // A negative id means no framebuffer exists yet, and that case stays with the vanilla
        // method.
        if (!GLStrideRuntime.useDirectStateAccess() || this.frameBufferId < 0) {
            return;
        }

        // Viewport and clear color go through GlStateManager even though the named clear below
        // takes the color directly, so the cached state still reflects this target.
        GlStateManager._viewport(0, 0, this.viewWidth, this.viewHeight);
        GlStateManager._clearColor(
                this.clearChannels[0],
                this.clearChannels[1],
                this.clearChannels[2],
                this.clearChannels[3]);
        // Clears draw buffer 0 of the color attachment, using clearChannels as RGBA.
        GL45C.glClearNamedFramebufferfv(
                this.frameBufferId,
                GL11C.GL_COLOR,
                0,
                this.clearChannels);
        if (this.useDepth) {
            // Records the depth clear value in GlStateManager; the actual clear is the named call
            // with 1.0.
            GlStateManager._clearDepth(1.0D);
            GL45C.glClearNamedFramebufferfv(
                    this.frameBufferId,
                    GL11C.GL_DEPTH,
                    0,
                    GLSTRIDE_DEPTH_CLEAR);
        }
        // glGetError returns and resets the pending error flag, so this discards any earlier GL
        // error.
        if (clearError) {
            GlStateManager._getError();
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GLStrideRuntime.framebufferClears.incrementAndGet();
        callback.cancel();
    }
}
