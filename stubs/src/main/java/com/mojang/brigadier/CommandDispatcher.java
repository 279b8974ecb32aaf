/*
 * Stand-in for Brigadier's dispatcher (not served here), holding only literal commands without
 * arguments: execute runs the command named by the input's first word.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final Map<String, Command<S>> literals = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command.getCommand());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Command<S> command = literals.get(input.trim().split("\\s+")[0]);
        if (command == null) throw new CommandSyntaxException("Unknown command: " + input);
        return command.run(new CommandContext<>(source, input));
    }
}
