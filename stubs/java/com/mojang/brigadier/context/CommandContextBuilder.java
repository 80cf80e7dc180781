// Stand-in for Brigadier's CommandContextBuilder (not the real library): only what the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.*;
import java.util.*;

public class CommandContextBuilder<S> {
	private final S source;
	private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
	private final Map<String, Object> args = new HashMap<>();
	private Command<S> command;
	public CommandContextBuilder(S source) { this.source = source; }

	// records a matched node (value: the parsed argument, for an argument node)
	public void withNode(CommandNode<S> node, Object value) {
		nodes.add(new ParsedCommandNode<>(node));
		if (node instanceof ArgumentCommandNode) args.put(node.getName(), value);
		command = node.getCommand();
	}
	public List<ParsedCommandNode<S>> getNodes() { return nodes; }
	public CommandContextBuilder<S> getChild() { return null; } // no redirects in the stand-in
	public S getSource() { return source; }
	public Command<S> getCommand() { return command; }
	public CommandContext<S> build(String input) { return new CommandContext<>(source, input, args); }
}
