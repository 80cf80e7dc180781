// Stand-in for Minecraft's PlayerChatMessage (not the real game): only what the mod calls.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {}
