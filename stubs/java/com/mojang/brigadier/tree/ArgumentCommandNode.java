// Stand-in for Brigadier's ArgumentCommandNode (not the real library): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
	private final ArgumentType<T> type;
	public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> cmd, Predicate<S> req) { super(name, cmd, req); this.type = type; }
	public ArgumentType<T> getType() { return type; }
}
