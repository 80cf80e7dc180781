// Stand-in for Brigadier's ParseResults (not the real library): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
	private final CommandContextBuilder<S> context;
	private final StringReader reader;
	final CommandSyntaxException error; // argument error that stopped parsing; thrown by execute
	ParseResults(CommandContextBuilder<S> c, StringReader r, CommandSyntaxException e) { context = c; reader = r; error = e; }
	public CommandContextBuilder<S> getContext() { return context; }
	public StringReader getReader() { return reader; }
}
