/*
 * The bridge's on/off state: the MCP server it runs, the player who turned it on, the name of the
 * client that connected last, and the one undo history all agent builds share.
 */
package com.veldanex;

import com.veldanex.mcp.McpHttpServer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Bridge {
	private static final UndoHistory UNDO = new UndoHistory();
	private static McpHttpServer http;
	private static ServerPlayer owner;
	private static volatile String clientName = "Agent";

	private Bridge() {}

	public static synchronized boolean isRunning() {
		return http != null;
	}

	/** Starts the MCP server for this player; when it already runs, only the player changes. */
	public static synchronized void start(MinecraftServer server, ServerPlayer player) throws Exception {
		if (http == null) {
			McpHttpServer started = new McpHttpServer(server, BridgeConfig.INSTANCE);
			started.start();
			http = started;
			VeldaNex.LOGGER.info("Agent Bridge listening on {}", BridgeConfig.INSTANCE.url());
			if (VeldaNex.clientHooks != null) {
				VeldaNex.clientHooks.onBridgeToggled(true);
			}
		}
		owner = player;
	}

	public static synchronized void stop() {
		if (http == null) {
			return;
		}
		http.stop();
		http = null;
		owner = null;
		clientName = "Agent";
		VeldaNex.LOGGER.info("Agent Bridge stopped");
		if (VeldaNex.clientHooks != null) {
			VeldaNex.clientHooks.onBridgeToggled(false);
		}
	}

	public static void setClientName(String name) {
		clientName = name;
	}

	public static String clientName() {
		return clientName;
	}

	/** A short grey note to the players about what the agent just did. */
	public static void activity(MinecraftServer server, String text) {
		server.getPlayerList().broadcastSystemMessage(
			Component.literal("[" + clientName + "] " + text).withStyle(ChatFormatting.GRAY), false);
	}

	/** The player who turned the bridge on while still online, else the first player online, else null. */
	public static synchronized ServerPlayer player(MinecraftServer server) {
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		if (owner != null && players.contains(owner)) {
			return owner;
		}
		return players.isEmpty() ? null : players.getFirst();
	}

	public static UndoHistory undo() {
		return UNDO;
	}
}
