/*
 * The mod's start (Fabric main entrypoint): registers the agent chat commands, the @agent chat
 * listener and the /agent command that turns the bridge on and off, and stops everything when the
 * server stops.
 */
package com.veldanex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.veldanex.chat.AgentChat;
import com.veldanex.chat.ChatCommands;

import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric calls onInitialize once when the mod loads. Everything it wires up keeps its state in
 * static fields of Bridge, BridgeConfig and AgentChat, so nothing is held on this class itself.
 */
public class VeldaNex implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("Agent Bridge");
	/** Set by the client entrypoint; null on a dedicated server. */
	public static volatile ClientHooks clientHooks;

	@Override
	public void onInitialize() {
		// Registration happens inside the callback because Fabric fires it whenever the server
		// builds a command dispatcher, so both the chat commands and /agent land in each new
		// dispatcher.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			ChatCommands.register(dispatcher);
			registerAgentCommand(dispatcher);
		});
		ChatCommands.registerChatListener();
		// The agents started from chat are stopped before the bridge. Bridge.stop() returns at
		// once when the bridge is already off, and otherwise it also tells the client hooks.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			AgentChat.stopAll();
			Bridge.stop();
		});
	}

	/** /agent on|off|setup|status, for game masters. */
	private static void registerAgentCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Only game masters may use /agent, and none of the four subcommands takes an argument.
		dispatcher.register(Commands.literal("agent")
			.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
			.then(Commands.literal("on").executes(VeldaNex::on))
			.then(Commands.literal("off").executes(VeldaNex::off))
			.then(Commands.literal("setup").executes(VeldaNex::setup))
			.then(Commands.literal("status").executes(VeldaNex::status)));
	}

	private static int on(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack source = ctx.getSource();
		try {
			// When run from the console, getPlayer() gives null, so no owner is kept and
			// Bridge.player() falls back to the first online player. A second /agent on while
			// running only swaps the owner.
			Bridge.start(source.getServer(), source.getPlayer());
		} catch (Exception e) {
			// Returning 0 marks the command as failed; the player sees only the exception's
			// message.
			source.sendFailure(Component.literal("Could not start Agent Bridge: " + e.getMessage()));
			return 0;
		}
		// The false keeps the reply from being relayed to other operators.
		source.sendSuccess(() -> Component.literal("Agent Bridge is on at " + BridgeConfig.INSTANCE.url()
			+ ". Run /agent setup for the connect commands; /agent off turns it off.").withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	private static int off(CommandContext<CommandSourceStack> ctx) {
		// This is read before stop() so the reply can tell a real shutdown from a call that found
		// nothing running.
		boolean wasRunning = Bridge.isRunning();
		Bridge.stop();
		ctx.getSource().sendSuccess(() -> Component.literal(
			wasRunning ? "Agent Bridge is off." : "Agent Bridge was not on."), false);
		return 1;
	}

	private static int setup(CommandContext<CommandSourceStack> ctx) {
		BridgeConfig cfg = BridgeConfig.INSTANCE;
		// Both snippets embed the current port and token, so they must be re-shown after either
		// changes in the config. They are printed even while the bridge is off, with a hint to
		// turn it on first.
		String claude = "claude mcp add --transport http minecraft " + cfg.url()
			+ " --header \"Authorization: Bearer " + cfg.token + "\"";
		String codex = "[mcp_servers.minecraft] url = \"" + cfg.url()
			+ "\" http_headers = { Authorization = \"Bearer " + cfg.token + "\" }";
		ctx.getSource().sendSuccess(() -> Component.literal("Connect an agent to this world"
				+ (Bridge.isRunning() ? ":" : " (run /agent on first):")).withStyle(ChatFormatting.AQUA)
			.append(Component.literal("\nClaude Code: " + claude
				+ "\nCodex (~/.codex/config.toml): " + codex).withStyle(ChatFormatting.WHITE)), false);
		return 1;
	}

	private static int status(CommandContext<CommandSourceStack> ctx) {
		StringBuilder s = new StringBuilder(Bridge.isRunning()
			? "Agent Bridge is on at " + BridgeConfig.INSTANCE.url() + ", client: " + Bridge.clientName()
			: "Agent Bridge is off. /agent on turns it on.");
		List<String> recent = AgentChat.recentLines();
		// The reply shows at most the last 10 lines: with 4 lines the subList is (0, 4), and with
		// 25 it is (15, 25), since Math.max keeps the start from going negative.
		for (String line : recent.subList(Math.max(0, recent.size() - 10), recent.size())) {
			s.append("\n  ").append(line);
		}
		ctx.getSource().sendSuccess(() -> Component.literal(s.toString()), false);
		return 1;
	}
}
