package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Stand-in for the game's native byte buffer builder: only its built result. */
public final class ByteBufferBuilder {
    private ByteBufferBuilder() {
    }

    public record Result(ByteBuffer byteBuffer) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
