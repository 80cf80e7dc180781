/*
 * Runs the chat bridge against a test server: each test speaks as a player or runs a command,
 * waits for an expected log line, then checks the lines logged since. Tests point claudePath at a
 * slow or missing program and turn chatEnabled off, and restore undoes both after stopping any
 * agent run.
 */
package com.veldanex.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.BridgeConfig;
import com.veldanex.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Chat with both agents through the stand-in programs, the /claude command, stop and new. */
class AgentChatTest {
	private static final MinecraftServer SERVER = Host.SERVER;
	private static final ServerPlayer PLAYER = Host.PLAYER;
	/**
	 * Kept so restore can put back the path that two tests replace.
	 */
	private static final String CLAUDE = BridgeConfig.INSTANCE.claudePath;

	@AfterEach
	void restore() throws Exception {
		// Stop first so idle only waits for runs to wind down and the next test starts with
		// neither agent busy.
		AgentChat.stopAll();
		idle();
		BridgeConfig.INSTANCE.claudePath = CLAUDE;
		BridgeConfig.INSTANCE.chatEnabled = true;
	}

	/** Says a line in chat and waits until the agent it woke (if any) is done; returns the new log lines. */
	private static List<String> chat(String text, String waitFor) {
		// Log size before speaking; only lines from this exchange are awaited and returned.
		int from = SERVER.log().size();
		SERVER.chat(PLAYER, text);
		if (waitFor != null) Host.await(from, waitFor);
		// A no-op server task, joined so replies queued on the server ahead of it are logged; this
		// is the only wait when waitFor is null.
		SERVER.submit(() -> null).join();
		return Host.since(from);
	}

	private static void idle() throws InterruptedException {
		// At most 600 polls of 50 ms, about 30 seconds; it returns quietly on timeout.
		for (int i = 0; i < 600 && (AgentChat.isBusy(AgentChat.Kind.CLAUDE) || AgentChat.isBusy(AgentChat.Kind.CODEX)); i++) Thread.sleep(50);
	}

	@Test
	void claudeConversationResumesUntilNew() throws Exception {
		String first = String.join("\n", chat("@claude hello", "You said: hello"));
		assertTrue(first.contains("<Claude> On it") && first.contains("Player: Player"), first);
		idle();
		// "@Claude," shows the tag ignores case and a trailing comma; the reply shows the
		// conversation resumed.
		assertTrue(String.join("\n", chat("@Claude, again", "You said: again")).contains("Picking up our conversation."));
		idle();
		chat("@claude new", "Starting a fresh conversation");
		// "@claude:" covers a trailing colon; after new there must be no resume line.
		String fresh = String.join("\n", chat("@claude: third", "You said: third"));
		assertFalse(fresh.contains("Picking up"), fresh);
		idle();
	}

	@Test
	void codexChat() throws Exception {
		assertTrue(String.join("\n", chat("@codex build me a hut", "You said: build me a hut")).contains("<Codex>"));
		idle();
	}

	@Test
	void claudeCommandAndConsoleRefusal() throws Exception {
		int from = SERVER.log().size();
		SERVER.runCommand(PLAYER, "/claude what time is it");
		Host.await(from, "You said: what time is it");
		assertTrue(Host.since(from).contains("<Player> @claude what time is it"));
		idle();
		CommandSourceStack console = SERVER.createCommandSourceStack();
		from = SERVER.log().size();
		// Runs as the console on the server thread; the refusal must be its only output.
		SERVER.submit(() -> {
			SERVER.getCommands().performPrefixedCommand(console, "claude hi");
			return null;
		}).join();
		assertEquals(List.of("[to console] Run /claude as a player."), Host.since(from));
	}

	@Test
	void stopWhileBusy() throws Exception {
		// Executable script that sleeps 30 s so Claude stays busy; the permission attribute needs
		// a POSIX file system.
		Path slow = Files.createTempFile("claude", ".sh", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
		Files.writeString(slow, "#!/bin/sh\nexec sleep 30\n");
		BridgeConfig.INSTANCE.claudePath = slow.toString();
		chat("@claude build", "On it");
		assertTrue(chat("@claude more", null).contains("[to Player] Claude is still working on your last message. Say @claude stop to cancel it."));
		chat("@claude stop", "<Claude> Stopped.");
		idle();
		assertFalse(AgentChat.isBusy(AgentChat.Kind.CLAUDE));
		chat("@claude stop", "I'm not working on anything right now.");
	}

	@Test
	void missingProgramAndChatTurnedOff() throws Exception {
		BridgeConfig.INSTANCE.claudePath = "/nonexistent/claude";
		chat("@claude hi", "I couldn't find Claude Code");
		idle();
		BridgeConfig.INSTANCE.chatEnabled = false;
		assertTrue(chat("@claude hi", null).contains("[to Player] Chatting with AI is turned off (chatEnabled in config/agent-bridge.json)."));
	}

	@Test
	void chatTagsAndPermission() throws Exception {
		// Each line has the tag only inside a longer word or not at the start, so no agent may
		// answer.
		for (String line : new String[] {"@claudex hi", "hi @claude", "email@claude.ai"}) {
			assertFalse(String.join("\n", chat(line, null)).contains("<Claude>"), line);
		}
		// Guest is made on the server thread; the reply expected below shows it lacks the player's
		// permission.
		ServerPlayer guest = SERVER.submit(() -> new ServerPlayer(SERVER.overworld(), "Guest", false, new Vec3(0.5, 64, 0.5))).join();
		int from = SERVER.log().size();
		SERVER.chat(guest, "@claude hi");
		SERVER.submit(() -> null).join();
		assertTrue(Host.since(from).contains("[to Guest] Only players with cheats or op can talk to Claude."));
	}
}
