// Stand-in for Brigadier's IntegerArgumentType (not the real library): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
	public static IntegerArgumentType integer() { return new IntegerArgumentType(); }
	public static int getInteger(CommandContext<?> ctx, String name) { return ctx.getArgument(name, Integer.class); }

	@Override public Integer parse(StringReader r) throws CommandSyntaxException {
		int start = r.getCursor();
		// Reads to whitespace, so "+5" gives 5; Brigadier reads only digits, '-' and '.'.
		String s = r.readUnquotedString();
		try { return Integer.parseInt(s); } catch (NumberFormatException e) {
			r.setCursor(start);
			throw new CommandSyntaxException("Invalid integer '" + s + "' at position " + start + ": " + r.getString());
		}
	}
}
