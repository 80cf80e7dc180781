// Stand-in for Minecraft's ChatType (not the real game): only the Bound parameters a chat event carries.
package net.minecraft.network.chat;

public final class ChatType {
	private ChatType() {}
	public record Bound(Component name) {}
}
