// Stand-in for Brigadier's Command (not the real library): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface Command<S> {
	int SINGLE_SUCCESS = 1;
	int run(CommandContext<S> c) throws CommandSyntaxException;
}
