/*
 * Client-only handlers that report GLStride's counters: a one-time log summary on the 80th client
 * tick, an optional resource-reload self-test from tick 100 when the glstride.selfTest system
 * property is true, and a /glstride client command with status, on, off and reload forms. The two
 * static fields carry tick state between calls and make the self-test start at most once. The
 * command handlers read counters or call into GLStrideConfig; toggling and reloading both write
 * the settings file.
 */
package fr.jalvavik.glstride;

import com.mojang.brigadier.CommandDispatcher;

import fr.jalvavik.glstride.config.GLStrideConfig;
import fr.jalvavik.glstride.render.BufferUploadManager;
import fr.jalvavik.glstride.render.GLStrideRuntime;
import fr.jalvavik.glstride.render.VertexBufferPool;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.lwjgl.opengl.GL11C;

@EventBusSubscriber(modid = GLStride.MOD_ID, value = Dist.CLIENT)
public final class GLStrideClientEvents {
    /**
     * Counts every post-tick since class load and is never reset; the equality test against 80
     * below makes the summary fire on a single tick.
     */
    private static int startupTicks;
    /**
     * Set before the reload starts so later ticks, still at or past 100, do not launch a second
     * self-test.
     */
    private static boolean selfTestStarted;

    private GLStrideClientEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        startupTicks++;
        // framebufferOps is the sum of texture filter updates, depth copies and clears.
        if (startupTicks == 80) {
            GLStride.LOGGER.info("GLStride active on {}: DSA={}, uploads={}/{}, framebufferOps={}, pool={}",
                    GL11C.glGetString(GL11C.GL_RENDERER),
                    GLStrideRuntime.useDirectStateAccess(),
                    GLStrideRuntime.vertexUploads.get(),
                    GLStrideRuntime.indexUploads.get(),
                    GLStrideRuntime.textureUpdates.get()
                            + GLStrideRuntime.depthCopies.get()
                            + GLStrideRuntime.framebufferClears.get(),
                    VertexBufferPool.size());
        }

        // Boolean.getBoolean reads a JVM system property, so this runs only when the game was
        // started with -Dglstride.selfTest=true; the 100-tick delay puts it after the 80-tick
        // summary.
        if (!selfTestStarted && startupTicks >= 100 && Boolean.getBoolean("glstride.selfTest")) {
            selfTestStarted = true;
            // The reload completes asynchronously; the callback logs either the failure or the
            // pool and storage-reuse counters read after the reload.
            Minecraft.getInstance().reloadResourcePacks().whenComplete((unused, error) -> {
                if (error != null) {
                    GLStride.LOGGER.error("GLStride resource-reload self-test failed", error);
                } else {
                    GLStride.LOGGER.info(
                            "GLStride resource-reload self-test passed: poolHits={}, poolReturns={}, storageReuse={}, pool={}",
                            GLStrideRuntime.pooledAcquires.get(),
                            GLStrideRuntime.pooledReturns.get(),
                            BufferUploadManager.reusedStorage.get(),
                            VertexBufferPool.size());
                }
            });
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /glstride shows status; on, off and reload are literal subcommands, and each
        // handler returns 1 as Brigadier's success count.
        dispatcher.register(Commands.literal("glstride")
                .executes(context -> status(context.getSource()))
                .then(Commands.literal("on")
                        .executes(context -> enabled(context.getSource(), true)))
                .then(Commands.literal("off")
                        .executes(context -> enabled(context.getSource(), false)))
                .then(Commands.literal("reload")
                        .executes(context -> reload(context.getSource()))));
    }

    private static int status(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("GLStride: "
                + (GLStrideConfig.get().enabled ? "ON" : "OFF")
                + " | OpenGL DSA " + (GLStrideRuntime.useDirectStateAccess() ? "active" : "unavailable")
                + " | uploads " + GLStrideRuntime.vertexUploads.get() + "/"
                + GLStrideRuntime.indexUploads.get()
                + " | storage reuse " + BufferUploadManager.reusedStorage.get()
                + " | framebuffer operations " + (GLStrideRuntime.textureUpdates.get()
                + GLStrideRuntime.depthCopies.get()
                + GLStrideRuntime.framebufferClears.get())
                + " | pooled buffers " + VertexBufferPool.size()), false);
        return 1;
    }

    private static int enabled(CommandSourceStack source, boolean enabled) {
        // Changes the live settings and saves them at once, so the choice is also written to
        // glstride.json.
        GLStrideConfig.setEnabled(enabled);
        source.sendSuccess(() -> Component.literal("GLStride: " + (enabled ? "ON" : "OFF")), false);
        return 1;
    }

    private static int reload(CommandSourceStack source) {
        // Re-reads glstride.json, which also clears BufferUploadManager's tracking and rewrites
        // the file with clamped values.
        GLStrideConfig.load();
        source.sendSuccess(() -> Component.literal("GLStride configuration reloaded"), false);
        return 1;
    }
}
