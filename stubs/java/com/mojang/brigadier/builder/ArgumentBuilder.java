// Stand-in for Brigadier's ArgumentBuilder (not the real library): only what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.*;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
	protected Command<S> cmd;
	protected Predicate<S> req = s -> true;
	/**
	 * Keeps the builder and builds it later; Brigadier builds the child node at once.
	 */
	public T then(ArgumentBuilder<S, ?> child) { children.add(child); return (T) this; }
	public T executes(Command<S> c) { cmd = c; return (T) this; }
	public T requires(Predicate<S> p) { req = p; return (T) this; }
	public abstract CommandNode<S> build();
	protected <N extends CommandNode<S>> N withChildren(N n) { children.forEach(c -> n.addChild(c.build())); return n; }
}
