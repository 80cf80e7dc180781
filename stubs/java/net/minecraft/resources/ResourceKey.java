// Stand-in for Minecraft's ResourceKey (not the real game): only what the mod and the host call.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {}
