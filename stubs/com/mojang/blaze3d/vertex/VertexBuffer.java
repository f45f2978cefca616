/*
 * Creates the same three names as the game's vertex buffer and uploads through binds; unlike the
 * game's class, upload here does not close the mesh, skip a closed buffer, or record the index
 * count and draw mode.
 */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for the game's vertex buffer: its own path binds each buffer and calls glBufferData. */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vertexBufferId;
    private int indexBufferId;
    private int arrayObjectId;
    @Nullable private VertexFormat format;
    @Nullable private RenderSystem.AutoStorageIndexBuffer sequentialIndices;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        this.vertexBufferId = GlStateManager._glGenBuffers();
        this.indexBufferId = GlStateManager._glGenBuffers();
        this.arrayObjectId = GlStateManager._glGenVertexArrays();
    }

    /** Binds this buffer's vertex array, then uploads the mesh's vertices and indices. */
    public void upload(MeshData meshData) {
        GL30C.glBindVertexArray(this.arrayObjectId);
        this.format = this.uploadVertexBuffer(meshData.drawState(), meshData.vertexBuffer());
        this.sequentialIndices = this.uploadIndexBuffer(meshData.drawState(), meshData.indexBuffer());
    }

    private VertexFormat uploadVertexBuffer(MeshData.DrawState drawState, @Nullable ByteBuffer buffer) {
        if (!drawState.format().equals(this.format)) {
            if (this.format != null) {
                this.format.clearBufferState();
            }
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.vertexBufferId);
            drawState.format().setupBufferState();
        }
        if (buffer != null) {
            GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.vertexBufferId);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, buffer, this.usage.id);
        }
        return drawState.format();
    }

    /** The stand-in has no shared sequential index buffer: without index bytes nothing is bound. */
    @Nullable
    private RenderSystem.AutoStorageIndexBuffer uploadIndexBuffer(MeshData.DrawState drawState, @Nullable ByteBuffer buffer) {
        if (buffer != null) {
            GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, buffer, this.usage.id);
        }
        return null;
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result result) {
        try (result) {
            GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, this.indexBufferId);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, result.byteBuffer(), this.usage.id);
            this.sequentialIndices = null;
        }
    }

    @Override
    public void close() {
        GlStateManager._glDeleteBuffers(this.vertexBufferId);
        GlStateManager._glDeleteBuffers(this.indexBufferId);
        RenderSystem.glDeleteVertexArrays(this.arrayObjectId);
        this.vertexBufferId = this.indexBufferId = this.arrayObjectId = -1;
    }

    public enum Usage {
        STATIC(GL15C.GL_STATIC_DRAW),
        DYNAMIC(GL15C.GL_DYNAMIC_DRAW);

        final int id;

        Usage(int id) {
            this.id = id;
        }
    }
}
