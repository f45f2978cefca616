package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;

/**
 * Stand-in for the game client: a hidden window with an OpenGL core context on the render thread,
 * the main render target, and static vertex buffers that a resource reload closes and rebuilds.
 */
public final class Minecraft {
    private static Minecraft instance;

    private final RenderTarget mainRenderTarget;
    private final RenderTarget secondTarget;
    private final VertexBuffer dynamicBuffer;
    private final List<VertexBuffer> staticBuffers = new ArrayList<>();

    private Minecraft() {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start; is DISPLAY set?");
        }
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        long window = GLFW.glfwCreateWindow(320, 240, "GLStride", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("No OpenGL 3.2 core context");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        this.mainRenderTarget = new RenderTarget(320, 240, true);
        this.secondTarget = new RenderTarget(160, 120, true);
        this.dynamicBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        this.buildStaticBuffers();
    }

    public static Minecraft getInstance() {
        // Creates the client and its window on the first call; the game's getInstance only returns
        // the instance its launcher already built.
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Closes the static vertex buffers and builds them again, with their uploads. */
    public CompletableFuture<Void> reloadResourcePacks() {
        this.staticBuffers.forEach(VertexBuffer::close);
        this.staticBuffers.clear();
        this.buildStaticBuffers();
        return CompletableFuture.completedFuture(null);
    }

    private void buildStaticBuffers() {
        for (int i = 0; i < 4; i++) {
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.upload(quad(i));
            this.staticBuffers.add(buffer);
        }
    }

    /** One frame: clear, copy depth and filter the targets, then upload a mesh and its indices alone. */
    public void renderFrame() {
        this.mainRenderTarget.clear(true);
        this.secondTarget.copyDepthFrom(this.mainRenderTarget);
        this.secondTarget.setFilterMode(GL11C.GL_LINEAR, false);
        MeshData mesh = quad(0.5F);
        this.dynamicBuffer.upload(mesh);
        this.dynamicBuffer.uploadIndexBuffer(new ByteBufferBuilder.Result(mesh.indexBuffer()));
    }

    /** A square at depth z: four positions of three floats, and six int indices. */
    private static MeshData quad(float z) {
        ByteBuffer vertices = BufferUtils.createByteBuffer(48);
        vertices.asFloatBuffer().put(new float[] {0, 0, z, 1, 0, z, 1, 1, z, 0, 1, z});
        ByteBuffer indices = BufferUtils.createByteBuffer(24);
        indices.asIntBuffer().put(new int[] {0, 1, 2, 2, 3, 0});
        return new MeshData(vertices, indices, new MeshData.DrawState(new VertexFormat(3)));
    }
}
