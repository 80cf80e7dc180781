// Stand-in for Brigadier's LiteralArgumentBuilder (not the real library): only what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
	private final String name;
	private LiteralArgumentBuilder(String name) { this.name = name; }
	public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
	@Override public LiteralCommandNode<S> build() { return withChildren(new LiteralCommandNode<>(name, cmd, req)); }
}
