// Stand-in for Brigadier's LiteralCommandNode (not the real library): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
	public LiteralCommandNode(String name, Command<S> cmd, Predicate<S> req) { super(name, cmd, req); }
}
