package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import fr.jalvavik.glstride.GLStride;
import fr.jalvavik.glstride.GLStrideClientEvents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Stand-in for the game's launcher and client loop: constructs the mod and registers its subscriber
 * as the loader does, then runs 20 ticks a second. Each tick runs the lines typed on standard input
 * as client commands, posts the tick event and draws a frame. It stops when standard input ends.
 */
public final class Main {
    private static final String END = "\0end";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        new GLStride();
        IEventBus bus = BusBuilder.builder().build();
        bus.register(GLStrideClientEvents.class);
        Minecraft minecraft = Minecraft.getInstance();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        bus.post(new RegisterClientCommandsEvent(dispatcher));
        CommandSourceStack source = new CommandSourceStack();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread.ofPlatform().daemon().start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                in.lines().forEach(lines::add);
            } catch (Exception ignored) {
                // Input that cannot be read ends like input that is closed.
            }
            lines.add(END);
        });
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals(END)) {
                    return;
                }
                try {
                    dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
                } catch (IllegalArgumentException unknown) {
                    System.out.println(unknown.getMessage());
                }
            }
            bus.post(new ClientTickEvent.Post());
            minecraft.renderFrame();
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
    }
}
