// Stand-in for Brigadier's ArgumentType (not the real library): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
	T parse(StringReader r) throws CommandSyntaxException;
}
