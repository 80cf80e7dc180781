// Stand-in for Brigadier's CommandNode (not the real library): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.*;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
	private final String name;
	private final Predicate<S> req;
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private Command<S> cmd;
	protected CommandNode(String name, Command<S> cmd, Predicate<S> req) { this.name = name; this.cmd = cmd; this.req = req; }
	public String getName() { return name; }
	public Collection<CommandNode<S>> getChildren() { return children.values(); }
	public Command<S> getCommand() { return cmd; }
	public Predicate<S> getRequirement() { return req; }
	public boolean canUse(S source) { return req.test(source); }

	/** Adds node, merging it into an existing child of the same name; returns the node now in the tree. */
	public CommandNode<S> addChild(CommandNode<S> node) {
		CommandNode<S> old = children.putIfAbsent(node.name, node);
		if (old == null) return node;
		if (node.cmd != null) old.cmd = node.cmd;
		node.children.values().forEach(old::addChild);
		return old;
	}
}
