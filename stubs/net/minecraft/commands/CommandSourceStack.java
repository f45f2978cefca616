package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Stand-in for the client's command source: chat replies go to standard output. */
public class CommandSourceStack {
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        System.out.println(message.get().text());
    }
}
