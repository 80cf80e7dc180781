// Stand-in for Brigadier's CommandContext (not the real library): only what the mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, Object> args;
	public CommandContext(S source, String input, Map<String, Object> args) { this.source = source; this.input = input; this.args = args; }
	public S getSource() { return source; }
	public String getInput() { return input; }
	@SuppressWarnings("unchecked")
	public <V> V getArgument(String name, Class<V> type) {
		Object v = args.get(name);
		if (v == null) throw new IllegalArgumentException("No such argument '" + name + "'");
		// No type check, unlike Brigadier; a wrong type fails at the caller's cast.
		return (V) v;
	}
}
