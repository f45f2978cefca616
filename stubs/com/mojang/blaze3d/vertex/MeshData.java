package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/** Stand-in for the game's built mesh: vertex bytes, optional index bytes and their format. */
public record MeshData(ByteBuffer vertexBuffer, @Nullable ByteBuffer indexBuffer, DrawState drawState) {
    public record DrawState(VertexFormat format) {
    }
}
