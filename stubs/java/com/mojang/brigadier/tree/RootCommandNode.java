// Stand-in for Brigadier's RootCommandNode (not the real library): only what the mod calls.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
	public RootCommandNode() { super("", null, s -> true); }
}
