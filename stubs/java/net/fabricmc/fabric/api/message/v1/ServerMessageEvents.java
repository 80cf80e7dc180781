// Stand-in for Fabric's ServerMessageEvents (not the real API): only ALLOW_CHAT_MESSAGE (all listeners must allow).
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
	private ServerMessageEvents() {}
	public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(ls -> (m, s, p) -> ls.stream().allMatch(l -> l.allowChatMessage(m, s, p)));

	@FunctionalInterface
	public interface AllowChatMessage { boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params); }
}
