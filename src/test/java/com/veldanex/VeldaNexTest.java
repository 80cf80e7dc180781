/*
 * Drives /agent as the player through Host.command and checks both the replies and the client
 * option the bridge's client hooks change, then reads the config file that BridgeConfig wrote at
 * start-up. The command test ends with the bridge on, the state the other tests start from.
 */
package com.veldanex;

import static com.veldanex.Host.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The /agent command, the client hooks it drives, and the config file's defaults. */
class VeldaNexTest {
	private static boolean eventually(BooleanSupplier check) throws InterruptedException {
		// Polls up to 100 times 50 ms apart, about 5 seconds, since the client applies the change
		// some time after the command. The final check decides the result.
		for (int i = 0; i < 100 && !check.getAsBoolean(); i++) Thread.sleep(50);
		return check.getAsBoolean();
	}

	@Test
	void agentCommandAndClientHooks() throws Exception {
		// Starts from a known state, since other tests may have left the bridge on. With the
		// bridge off, the player's pauseOnLostFocus is expected back on.
		command("/agent off");
		Minecraft mc = Minecraft.getInstance();
		assertTrue(eventually(() -> mc.options.pauseOnLostFocus));
		// A second off finds nothing running and says so; the host log marks replies sent to the
		// player with the [to Player] prefix.
		assertEquals("[to Player] Agent Bridge was not on.", String.join("\n", command("/agent off")));
		assertTrue(command("/agent on").getLast().startsWith("[to Player] Agent Bridge is on at " + BridgeConfig.INSTANCE.url()));
		// Turning the bridge on clears pauseOnLostFocus on the client.
		assertTrue(eventually(() -> !mc.options.pauseOnLostFocus));
		// A second on while running only changes the owner, which sets up the check after the next
		// off.
		command("/agent on");
		String setup = String.join("\n", command("/agent setup"));
		assertTrue(setup.contains("claude mcp add --transport http minecraft " + BridgeConfig.INSTANCE.url()
			+ " --header \"Authorization: Bearer " + BridgeConfig.INSTANCE.token + "\""), setup);
		assertTrue(command("/agent status").getFirst().startsWith("[to Player] Agent Bridge is on at "));
		assertEquals("[to Player] Agent Bridge is off.", command("/agent off").getLast());
		// A second enable must not save the false it set itself: off restores the player's value.
		assertTrue(eventually(() -> mc.options.pauseOnLostFocus));
		command("/agent on");
	}

	@Test
	void configFileDefaults() throws Exception {
		// Reading Host.PLAYER forces Host's static setup, which clears the config folder and
		// starts the game, so the file read next was written fresh with the defaults.
		assertTrue(Host.PLAYER != null);
		JsonObject cfg = JsonParser.parseString(Files.readString(Path.of("config/agent-bridge.json"))).getAsJsonObject();
		// The file keeps 25590 even though Host moved the in-memory port to a free one, because
		// the file is written only once, at load.
		assertEquals(25590, cfg.get("port").getAsInt());
		// 24 random bytes in unpadded URL-safe Base64 make a 32-character token.
		assertTrue(cfg.get("token").getAsString().length() >= 16);
		assertTrue(cfg.get("chatEnabled").getAsBoolean() && cfg.get("allowCommands").getAsBoolean());
		assertEquals(40, cfg.get("claudeMaxTurns").getAsInt());
		assertEquals(15, cfg.get("chatTimeoutMinutes").getAsInt());
		assertEquals(32768, cfg.get("maxScanVolume").getAsInt());
		assertEquals(100000, cfg.get("maxBlocksPerCall").getAsInt());
	}
}
