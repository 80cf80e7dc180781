// Stand-in for Brigadier's ParsedCommandNode (not the real library): only what the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> getNode) {}
