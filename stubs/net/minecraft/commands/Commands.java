package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/** Stand-in for the game's command helpers. */
public final class Commands {
    private Commands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }
}
