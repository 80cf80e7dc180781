// Stand-in for Minecraft's CommandBuildContext (not the real game): passed to command registration, nothing read from it.
package net.minecraft.commands;

public final class CommandBuildContext {}
