// Stand-in for Brigadier's CommandDispatcher (not the real library): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.*;

public class CommandDispatcher<S> {
	private final RootCommandNode<S> root = new RootCommandNode<>();
	public RootCommandNode<S> getRoot() { return root; }
	/**
	 * If the name exists this returns the merged older node; Brigadier returns the one just built.
	 */
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> b) { return (LiteralCommandNode<S>) root.addChild(b.build()); }

	public ParseResults<S> parse(String input, S source) {
		StringReader r = new StringReader(input);
		CommandContextBuilder<S> ctx = new CommandContextBuilder<>(source);
		CommandSyntaxException error = null;
		for (CommandNode<S> node = root; r.canRead(); ) {
			int start = r.getCursor();
			if (node != root) { if (r.peek() != ' ') break; r.skip(); }
			int pos = r.getCursor();
			CommandNode<S> found = null;
			Object value = null;
			for (CommandNode<S> c : node.getChildren()) { // literals win over arguments
				int end = pos + c.getName().length();
				if (found == null && c instanceof LiteralCommandNode && c.canUse(source) && input.startsWith(c.getName(), pos)
						&& (end == input.length() || input.charAt(end) == ' ')) { r.setCursor(end); found = c; }
			}
			// Takes the first argument child that parses and never backtracks; Brigadier tries
			// every branch and keeps the best.
			for (CommandNode<S> c : node.getChildren()) {
				if (found != null || !(c instanceof ArgumentCommandNode<S, ?> a) || !c.canUse(source)) continue;
				try { value = a.getType().parse(r); found = c; } // parsers stop at whitespace or end
				catch (CommandSyntaxException e) { error = e; r.setCursor(pos); }
			}
			if (found == null) { r.setCursor(start); break; }
			error = null;
			ctx.withNode(found, value);
			node = found;
		}
		return new ParseResults<>(ctx, r, error);
	}

	public int execute(ParseResults<S> p) throws CommandSyntaxException {
		StringReader r = p.getReader();
		var ctx = p.getContext();
		if (!r.canRead() && ctx.getCommand() != null) return ctx.getCommand().run(ctx.build(r.getString()));
		if (p.error != null) throw p.error;
		throw new CommandSyntaxException("Unknown or incomplete command at position " + r.getCursor() + ": " + r.getString());
	}

	public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }
}
