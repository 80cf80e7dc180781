/*
 * The bridge's settings, read with Gson from config/agent-bridge.json in the Fabric config folder. A
 * missing file is written with the defaults below and a fresh random token.
 */
package com.veldanex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import net.fabricmc.loader.api.FabricLoader;

public final class BridgeConfig {
	public static final BridgeConfig INSTANCE = load();

	/** Loopback port of the MCP endpoint. */
	public int port = 25590;
	/** Bearer token every MCP request must carry. */
	public String token = "";
	/** Whether @claude / @codex and /claude / /codex may run the agents. */
	public boolean chatEnabled = true;
	/** Program paths; blank means a search of the PATH. */
	public String claudePath = "";
	public String codexPath = "";
	/** Model names; blank means the program's default. */
	public String claudeModel = "";
	public String codexModel = "";
	public int claudeMaxTurns = 40;
	public int chatTimeoutMinutes = 15;
	/** Whether each tool call shows in chat. */
	public boolean showToolCalls = true;
	public int maxScanVolume = 32768;
	public int maxBlocksPerCall = 100000;
	/** Whether run_command may run game commands. */
	public boolean allowCommands = true;

	public String url() {
		return "http://127.0.0.1:" + port + "/mcp";
	}

	private static BridgeConfig load() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		Path file = FabricLoader.getInstance().getConfigDir().resolve("agent-bridge.json");
		try {
			if (Files.exists(file)) {
				return gson.fromJson(Files.readString(file), BridgeConfig.class);
			}
			BridgeConfig config = new BridgeConfig();
			byte[] random = new byte[24];
			new SecureRandom().nextBytes(random);
			config.token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
			Files.createDirectories(file.getParent());
			Files.writeString(file, gson.toJson(config));
			return config;
		} catch (Exception e) {
			VeldaNex.LOGGER.warn("Could not read {}, using the defaults", file, e);
			return new BridgeConfig();
		}
	}
}
