// Stand-in for Brigadier's StringArgumentType (not the real library): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
	private final boolean greedy;
	private StringArgumentType(boolean greedy) { this.greedy = greedy; }
	/**
	 * word() reads to whitespace, so "minecraft:pig" is one word; Brigadier's word stops at ':'.
	 */
	public static StringArgumentType word() { return new StringArgumentType(false); }
	public static StringArgumentType string() { return word(); } // unquoted word only
	public static StringArgumentType greedyString() { return new StringArgumentType(true); }
	public static String getString(CommandContext<?> ctx, String name) { return ctx.getArgument(name, String.class); }

	@Override public String parse(StringReader r) {
		if (!greedy) return r.readUnquotedString();
		String s = r.getRemaining();
		r.setCursor(r.getString().length());
		return s;
	}
}
