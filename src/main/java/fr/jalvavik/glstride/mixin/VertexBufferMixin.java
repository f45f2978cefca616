/*
 * Reroutes VertexBuffer's GL object handling: buffer names come from VertexBufferPool, vertex
 * arrays are made with glCreateVertexArrays when direct state access is in use, and vertex and
 * index uploads use named-buffer calls instead of the vanilla path. Each upload goes either to
 * BufferUploadManager or straight to glNamedBufferData depending on reuseBufferCapacity, and bumps
 * an upload counter in GLStrideRuntime. When GLStrideRuntime.useBufferPool() is true, close hands
 * both buffer names back to the pool and deletes only the vertex array. Each head injector either
 * returns early to let vanilla run or does the work and cancels.
 */
package fr.jalvavik.glstride.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.jalvavik.glstride.config.GLStrideConfig;
import fr.jalvavik.glstride.render.BufferUploadManager;
import fr.jalvavik.glstride.render.GLStrideRuntime;
import fr.jalvavik.glstride.render.VertexBufferPool;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL45C;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VertexBuffer.class)
abstract class VertexBufferMixin {
    @Shadow @Final private VertexBuffer.Usage usage;
    @Shadow private int vertexBufferId;
    @Shadow private int indexBufferId;
    @Shadow private int arrayObjectId;
    @Shadow @Nullable private VertexFormat format;
    @Shadow @Nullable private RenderSystem.AutoStorageIndexBuffer sequentialIndices;

    /**
     * Every _glGenBuffers call in the constructor is redirected, so each buffer name this object
     * holds comes from VertexBufferPool.acquire.
     */
    @Redirect(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/platform/GlStateManager;_glGenBuffers()I"))
    private int glstride$reuseBuffer() {
        return VertexBufferPool.acquire();
    }

    @Redirect(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/platform/GlStateManager;_glGenVertexArrays()I"))
    private int glstride$createVertexArray() {
        // glCreateVertexArrays creates the object at once, whereas glGen only reserves a name
        // until first bind, and DSA calls need a created object.
        return GLStrideRuntime.useDirectStateAccess()
                ? GL45C.glCreateVertexArrays()
                : GlStateManager._glGenVertexArrays();
    }

    @Inject(method = "uploadVertexBuffer", at = @At("HEAD"), cancellable = true)
    private void glstride$uploadVertexBuffer(
            MeshData.DrawState drawState,
            @Nullable ByteBuffer buffer,
            CallbackInfoReturnable<VertexFormat> callback) {
        if (!GLStrideRuntime.useDirectStateAccess()) {
            return;
        }

        VertexFormat nextFormat = drawState.format();
        // format is null before the first upload; equals then returns false, so the first upload
        // always counts as a format change.
        boolean formatChanged = !nextFormat.equals(this.format);
        if (formatChanged) {
            if (this.format != null) {
                this.format.clearBufferState();
            }
            // The vertex buffer is bound before setupBufferState so attribute setup applies to
            // this buffer.
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, this.vertexBufferId);
            nextFormat.setupBufferState();
        }

        if (buffer != null) {
            // When the format changed, the buffer is already bound from the step above, so the
            // second bind is skipped.
            if (!formatChanged) {
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, this.vertexBufferId);
            }
            this.glstride$upload(this.vertexBufferId, buffer);
            GLStrideRuntime.vertexUploads.incrementAndGet();
        }
        // Setting a return value cancels the vanilla method and returns nextFormat, even when
        // buffer was null and nothing was uploaded.
        callback.setReturnValue(nextFormat);
    }

    @Inject(
            method = "uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/MeshData$DrawState;Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/systems/RenderSystem$AutoStorageIndexBuffer;",
            at = @At("HEAD"),
            cancellable = true)
    private void glstride$uploadIndexBuffer(
            MeshData.DrawState drawState,
            @Nullable ByteBuffer buffer,
            CallbackInfoReturnable<RenderSystem.AutoStorageIndexBuffer> callback) {
        // A null buffer, or DSA being off, leaves the call to the vanilla method.
        if (buffer == null || !GLStrideRuntime.useDirectStateAccess()) {
            return;
        }

        this.glstride$upload(this.indexBufferId, buffer);
        // Element array binding is vertex array state, so binding after the upload attaches this
        // index buffer to whichever vertex array is bound.
        GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
        GLStrideRuntime.indexUploads.incrementAndGet();
        callback.setReturnValue(null);
    }

    @Inject(
            method = "uploadIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void glstride$uploadStandaloneIndexBuffer(
            ByteBufferBuilder.Result result,
            CallbackInfo callback) {
        // close sets arrayObjectId to -1, and that case is left to the vanilla method.
        if (!GLStrideRuntime.useDirectStateAccess() || this.arrayObjectId < 0) {
            return;
        }

        // try-with-resources closes the Result after the upload, even if the upload throws.
        try (ByteBufferBuilder.Result ignored = result) {
            this.glstride$upload(this.indexBufferId, result.byteBuffer());
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
            // Cleared because the index buffer now holds uploaded index data.
            this.sequentialIndices = null;
            GLStrideRuntime.indexUploads.incrementAndGet();
        }
        callback.cancel();
    }

    @Inject(method = "close", at = @At("HEAD"), cancellable = true)
    private void glstride$returnBuffers(CallbackInfo callback) {
        // Without pooling, the vanilla close runs unchanged.
        if (!GLStrideRuntime.useBufferPool()) {
            return;
        }

        // Both names go back to the pool instead of being deleted, then are set to -1 so this
        // object no longer refers to them.
        VertexBufferPool.release(this.vertexBufferId);
        VertexBufferPool.release(this.indexBufferId);
        this.vertexBufferId = -1;
        this.indexBufferId = -1;
        // Vertex arrays are not pooled; a non-negative id is deleted and then set to -1, so a
        // later close skips the delete.
        if (this.arrayObjectId >= 0) {
            RenderSystem.glDeleteVertexArrays(this.arrayObjectId);
            this.arrayObjectId = -1;
        }
        callback.cancel();
    }

    /**
     * STATIC maps to GL_STATIC_DRAW; every other usage value maps to GL_DYNAMIC_DRAW.
     */
    private int glstride$usage() {
        return this.usage == VertexBuffer.Usage.STATIC
                ? GL15.GL_STATIC_DRAW
                : GL15.GL_DYNAMIC_DRAW;
    }

    /**
     * Shared by vertex and index uploads: with reuseBufferCapacity on, BufferUploadManager handles
     * the upload into id; otherwise glNamedBufferData allocates fresh storage for the buffer on
     * every upload.
     */
    private void glstride$upload(int id, ByteBuffer buffer) {
        if (GLStrideConfig.get().reuseBufferCapacity) {
            BufferUploadManager.upload(id, buffer, this.glstride$usage());
        } else {
            GL45C.glNamedBufferData(id, buffer, this.glstride$usage());
        }
    }
}
