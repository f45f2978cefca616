/*
 * Drives the game's classes in this JVM against a real OpenGL context and checks two things each
 * time: the counters in GLStrideRuntime and BufferUploadManager rise by an exact amount, and what
 * OpenGL reads back is still what the game's bind-based path would produce. The counters are
 * static and shared by all tests, so each test reads them first and compares differences. Every
 * test starts from the default config and flips single switches through GLStrideConfig.get().
 */
package fr.jalvavik.glstride;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.jalvavik.glstride.config.GLStrideConfig;
import fr.jalvavik.glstride.render.BufferUploadManager;
import fr.jalvavik.glstride.render.GLStrideRuntime;
import fr.jalvavik.glstride.render.VertexBufferPool;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL45C;

/** Jobs 7 to 10: the game's classes as the mixins patch them, read back from real OpenGL. */
class MixinTest {
    @BeforeAll
    static void openWindow() {
        // Creates the hidden window and makes its context current on this thread, which all GL45C
        // calls below need.
        Minecraft.getInstance();
    }

    @BeforeEach
    void defaults() throws Exception {
        // Deleting the file and constructing the mod restores default settings, undoing switches
        // an earlier test changed.
        Files.deleteIfExists(GLStrideConfigTest.FILE);
        new GLStride();
    }

    @Test
    void uploadsGoByNameAndReuseStorage() {
        long reused = BufferUploadManager.reusedStorage.get();
        long uploads = GLStrideRuntime.vertexUploads.get() + GLStrideRuntime.indexUploads.get();
        // mesh(4) holds 48 vertex and 16 index bytes; the second mesh(4) fits both stores (2
        // reuses), mesh(8) needs 96 and 32 so both grow, and the 24 index bytes then fit the
        // 32-byte store (1 reuse): 3 reuses over 3 × 2 + 1 = 7 uploads.
        uploadsLand();
        assertEquals(reused + 3, BufferUploadManager.reusedStorage.get());
        assertEquals(uploads + 7, GLStrideRuntime.vertexUploads.get() + GLStrideRuntime.indexUploads.get());

        // With reuse off every upload allocates, so the reuse count stays where the first run left
        // it.
        GLStrideConfig.get().reuseBufferCapacity = false;
        uploadsLand();
        assertEquals(reused + 3, BufferUploadManager.reusedStorage.get());
    }

    @Test
    void poolRecyclesNamesUpToItsLimit() {
        GLStrideConfig.get().vertexBufferPool = true;
        // The limit is set relative to names already pooled by earlier work, so exactly three more
        // fit.
        GLStrideConfig.get().maximumPooledBuffers = VertexBufferPool.size() + 3;
        VertexBuffer first = new VertexBuffer(VertexBuffer.Usage.STATIC);
        VertexBuffer second = new VertexBuffer(VertexBuffer.Usage.STATIC);
        int[] a = names(first);
        int[] b = names(second);
        long returns = GLStrideRuntime.pooledReturns.get();
        long hits = GLStrideRuntime.pooledAcquires.get();
        // Closing gives back six names; the checks expect buffer names a[0], a[1] and b[0] to fill
        // the three slots, while b[1] and the vertex array a[2] are deleted.
        first.close();
        second.close();
        assertEquals(returns + 3, GLStrideRuntime.pooledReturns.get());
        assertFalse(GL45C.glIsVertexArray(a[2]));
        assertTrue(GL45C.glIsBuffer(b[0]));
        assertFalse(GL45C.glIsBuffer(b[1]));

        // The new buffer takes two pooled names, last returned first: b[0] as its vertex buffer,
        // then a[1] as its index buffer; its vertex array is not counted as a pool hit.
        int[] c = names(new VertexBuffer(VertexBuffer.Usage.STATIC));
        assertEquals(hits + 2, GLStrideRuntime.pooledAcquires.get());
        assertArrayEquals(new int[] {b[0], a[1]}, new int[] {c[0], c[1]});
    }

    @Test
    void framebufferWorkGoesByName() {
        long counters = counters();
        framebuffersWork();
        // Five matches one clear, one depth copy and three filter changes: two forced by the
        // constructors and one to linear.
        assertEquals(counters + 5, counters());
    }

    @Test
    void gamePathRunsUnchangedWithoutDirectStateAccess() {
        // With direct state access off, no counter moves, yet every readback in the helpers must
        // still pass on the game's own path.
        GLStrideConfig.get().directStateAccess = false;
        long counters = counters();
        uploadsLand();
        framebuffersWork();
        assertEquals(counters, counters());
    }

    /** Uploads a mesh, one of the same size, a larger one, then fewer indices alone; each lands. */
    private static void uploadsLand() {
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        for (MeshData mesh : List.of(mesh(4, 1F), mesh(4, 2F), mesh(8, 3F))) {
            buffer.upload(mesh);
            // Reads through the current binding, so the upload must leave this buffer's vertex and
            // index names bound, whichever path it took.
            assertLanded(GL45C.GL_ARRAY_BUFFER_BINDING, mesh.vertexBuffer());
            assertLanded(GL45C.GL_ELEMENT_ARRAY_BUFFER_BINDING, mesh.indexBuffer());
        }
        // mesh(6) is built only for its 24 index bytes, fewer than the 32 now stored.
        ByteBuffer indices = mesh(6, 0F).indexBuffer();
        buffer.uploadIndexBuffer(new ByteBufferBuilder.Result(indices));
        assertLanded(GL45C.GL_ELEMENT_ARRAY_BUFFER_BINDING, indices);
        buffer.close();
    }

    /** Clears a target, copies part of its depth to a smaller one and sets that one's filter. */
    private static void framebuffersWork() {
        RenderTarget large = new RenderTarget(64, 64, true);
        RenderTarget small = new RenderTarget(32, 32, true);
        // Seeds depth with 0.5 by name, so clear(true) must reset it to 1 for the check below.
        GL45C.glClearNamedFramebufferfv(large.frameBufferId, GL45C.GL_DEPTH, 0, new float[] {0.5F});
        large.clear(true);
        assertArrayEquals(new float[] {1, 1, 1, 0}, read(large, 63, GL45C.GL_RGBA, 4));
        assertArrayEquals(new float[] {1}, read(large, 63, GL45C.GL_DEPTH_COMPONENT, 1));

        GL45C.glEnable(GL45C.GL_SCISSOR_TEST);
        // Limits the next clear to the top-right quarter, 32 to 63 on both axes.
        GL45C.glScissor(32, 32, 32, 32);
        GL45C.glClearNamedFramebufferfv(large.frameBufferId, GL45C.GL_DEPTH, 0, new float[] {0.25F});
        GL45C.glDisable(GL45C.GL_SCISSOR_TEST);
        // The blit scales all of 64 × 64 onto 32 × 32, so the 0.25 quarter lands at 16 to 31 in
        // the small target and pixel 0 keeps depth 1.
        small.copyDepthFrom(large);
        assertArrayEquals(new float[] {0.25F}, read(small, 31, GL45C.GL_DEPTH_COMPONENT, 1));
        assertArrayEquals(new float[] {1}, read(small, 0, GL45C.GL_DEPTH_COMPONENT, 1));

        // Both targets were forced to nearest when built, so linear is a real change.
        small.setFilterMode(GL45C.GL_LINEAR, false);
        int texture = GL45C.glGetNamedFramebufferAttachmentParameteri(
                small.frameBufferId, GL45C.GL_COLOR_ATTACHMENT0, GL45C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        assertEquals(GL45C.GL_LINEAR, GL45C.glGetTextureParameteri(texture, GL45C.GL_TEXTURE_MIN_FILTER));
        assertEquals(GL45C.GL_LINEAR, GL45C.glGetTextureParameteri(texture, GL45C.GL_TEXTURE_MAG_FILTER));
    }

    private static MeshData mesh(int vertices, float value) {
        // Three floats per vertex, all set to value, match VertexFormat(3); mesh(4) gives 48
        // bytes.
        ByteBuffer vertexBytes = BufferUtils.createByteBuffer(vertices * 12);
        while (vertexBytes.hasRemaining()) {
            vertexBytes.putFloat(value);
        }
        ByteBuffer indexBytes = BufferUtils.createByteBuffer(vertices * 4);
        for (int i = 0; i < vertices; i++) {
            indexBytes.putInt(i);
        }
        // flip sets each limit to the bytes written, which upload sends and assertLanded compares.
        return new MeshData(vertexBytes.flip(), indexBytes.flip(), new MeshData.DrawState(new VertexFormat(3)));
    }

    /** Uploads a mesh and reads back the vertex buffer, index buffer and vertex array it bound. */
    private static int[] names(VertexBuffer buffer) {
        buffer.upload(mesh(4, 1F));
        // The order is vertex buffer, index buffer, vertex array; the pool test indexes these as
        // 0, 1 and 2.
        return new int[] {GL45C.glGetInteger(GL45C.GL_ARRAY_BUFFER_BINDING),
                GL45C.glGetInteger(GL45C.GL_ELEMENT_ARRAY_BUFFER_BINDING),
                GL45C.glGetInteger(GL45C.GL_VERTEX_ARRAY_BINDING)};
    }

    private static void assertLanded(int binding, ByteBuffer expected) {
        // Reads only expected.remaining() bytes from offset 0, so a reused store larger than the
        // data still passes.
        ByteBuffer actual = BufferUtils.createByteBuffer(expected.remaining());
        GL45C.glGetNamedBufferSubData(GL45C.glGetInteger(binding), 0L, actual);
        assertEquals(expected, actual);
    }

    private static float[] read(RenderTarget target, int corner, int format, int channels) {
        float[] pixel = new float[channels];
        // Leaves this framebuffer bound for reading.
        GL45C.glBindFramebuffer(GL45C.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL45C.glReadPixels(corner, corner, 1, 1, format, GL45C.GL_FLOAT, pixel);
        return pixel;
    }

    /** Framebuffer operations, uploads and allocations by name. */
    private static long counters() {
        // A sum, so a test sees only the total change, not which counter moved.
        return GLStrideRuntime.textureUpdates.get() + GLStrideRuntime.depthCopies.get()
                + GLStrideRuntime.framebufferClears.get() + GLStrideRuntime.vertexUploads.get()
                + GLStrideRuntime.indexUploads.get() + BufferUploadManager.allocatedStorage.get();
    }
}
