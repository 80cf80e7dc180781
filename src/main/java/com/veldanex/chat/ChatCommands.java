/*
 * Exposes each AgentChat.Kind to operators in two ways: as a slash command with an optional
 * free-text message, and as a chat line starting with @ plus the command name. Both paths end in
 * AgentChat.handle with the player, the kind and the text. The slash path echoes the text to chat
 * itself, while the chat path relies on the normal broadcast of the message.
 */
package com.veldanex.chat;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Registers one chat command per {@link AgentChat.Kind}. */
public final class ChatCommands {
	private ChatCommands() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		for (AgentChat.Kind kind : AgentChat.Kind.values()) {
			// Each command needs game-master permission. The bare form passes an empty message,
			// and the greedy argument takes the rest of the line, spaces included.
			dispatcher.register(Commands.literal(kind.command)
				.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
				.executes(ctx -> run(ctx, kind, ""))
				.then(Commands.argument("message", StringArgumentType.greedyString())
					.executes(ctx -> run(ctx, kind, StringArgumentType.getString(ctx, "message")))));
		}
	}

	/**
	 * Makes {@code @<command> ...} work as a plain chat message. The chat
	 * message itself is still broadcast as usual.
	 */
	public static void registerChatListener() {
		ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
			String text = message.signedContent().trim();
			for (AgentChat.Kind kind : AgentChat.Kind.values()) {
				String tag = "@" + kind.command;
				String lower = text.toLowerCase(Locale.ROOT);
				// Matching ignores case and needs the tag to end the line or be followed by a
				// space, comma or colon, so a tag is not matched as the start of a longer word.
				if (lower.equals(tag) || lower.startsWith(tag + " ") || lower.startsWith(tag + ",")
					|| lower.startsWith(tag + ":")) {
					// Example: "@<command>, build a tower" leaves rest as "build a tower", with
					// the original casing kept.
					final String rest = text.substring(tag.length()).replaceFirst("^[\\s,:]+", "");
					if (!sender.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
						sender.sendSystemMessage(Component.literal(
							"Only players with cheats or op can talk to " + kind.displayName + ".").withStyle(ChatFormatting.RED));
						// Returning true here still lets the message reach chat; only the agent
						// request is dropped.
						return true;
					}
					// Handling is queued onto the server thread instead of running inside the chat
					// event, and break stops at the first matching kind.
					sender.level().getServer().execute(() ->
						AgentChat.handle(sender.level().getServer(), sender, kind, rest));
					break;
				}
			}
			return true; // let the chat message through
		});
	}

	private static int run(CommandContext<CommandSourceStack> ctx, AgentChat.Kind kind, String message) {
		ServerPlayer player = ctx.getSource().getPlayer();
		// The source has no player when the command runs from the console or a command block, so
		// the command fails with result 0.
		if (player == null) {
			ctx.getSource().sendFailure(Component.literal("Run /" + kind.command + " as a player."));
			return 0;
		}
		// Echo the message to chat.
		if (!message.isBlank() && !message.equalsIgnoreCase("help")) {
			// Blank messages and "help" are not echoed; any other text is shown as if the player
			// had typed it in chat.
			ctx.getSource().getServer().getPlayerList().broadcastSystemMessage(
				Component.literal("<" + player.getName().getString() + "> @" + kind.command + " " + message), false);
		}
		AgentChat.handle(ctx.getSource().getServer(), player, kind, message);
		return 1;
	}
}
