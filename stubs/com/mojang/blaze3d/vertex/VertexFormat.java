package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL11C;

/** Stand-in for the game's vertex format: one float attribute of {@code components} at location 0. */
public record VertexFormat(int components) {
    public void setupBufferState() {
        GL20C.glEnableVertexAttribArray(0);
        GL20C.glVertexAttribPointer(0, components, GL11C.GL_FLOAT, false, components * Float.BYTES, 0L);
    }

    public void clearBufferState() {
        GL20C.glDisableVertexAttribArray(0);
    }
}
