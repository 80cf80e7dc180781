/*
 * Test helper: starts the stand-in host once per test JVM (a client with an integrated server and
 * "Player", an operator), with a fresh config folder, the bridge on a free port and the claude and
 * codex stand-in programs from stubs/bin. Runs commands, chat and MCP requests against it.
 */
package com.veldanex;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Host {
	public static final MinecraftServer SERVER;
	public static final ServerPlayer PLAYER;
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	static {
		try (Stream<Path> old = Files.exists(Path.of("config")) ? Files.walk(Path.of("config")) : Stream.empty()) {
			old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		SERVER = Main.start(false, true);
		PLAYER = SERVER.getPlayerList().getPlayers().getFirst();
		try (ServerSocket free = new ServerSocket(0)) {
			BridgeConfig.INSTANCE.port = free.getLocalPort();
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		BridgeConfig.INSTANCE.claudePath = System.getProperty("stubs.bin") + "/claude";
		BridgeConfig.INSTANCE.codexPath = System.getProperty("stubs.bin") + "/codex";
	}

	private Host() {}

	/** Runs a command line as the player; returns the lines printed meanwhile. */
	public static List<String> command(String line) {
		int from = SERVER.log().size();
		SERVER.runCommand(PLAYER, line);
		return since(from);
	}

	public static List<String> since(int from) {
		List<String> log = SERVER.log();
		return log.subList(from, log.size());
	}

	/** Waits up to 30 s for a line from log index `from` on that contains `part`. */
	public static String await(int from, String part) {
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
			for (String line : since(from)) if (line.contains(part)) return line;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return fail("No line with \"" + part + "\" in " + since(from));
	}

	public static void bridgeOn() {
		if (!Bridge.isRunning()) command("/agent on");
	}

	/** POSTs a body to /mcp with the token and optional extra header pairs. */
	public static HttpResponse<String> post(String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BridgeConfig.INSTANCE.url()))
			.header("Authorization", "Bearer " + BridgeConfig.INSTANCE.token)
			.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) b.setHeader(headers[i], headers[i + 1]);
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static JsonObject rpc(String method, String params) throws Exception {
		bridgeOn();
		String body = post("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}").body();
		return JsonParser.parseString(body).getAsJsonObject();
	}

	/** tools/call: the result object (content, isError). */
	public static JsonObject call(String tool, String arguments) throws Exception {
		return rpc("tools/call", "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}").getAsJsonObject("result");
	}

	public static String text(JsonObject result) {
		return result.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
	}

	/** The block id's path at a position, e.g. "stone". */
	public static String block(int x, int y, int z) {
		return SERVER.submit(() -> BuiltInRegistries.BLOCK.getKey(
			SERVER.overworld().getBlockState(new BlockPos(x, y, z)).getBlock()).getPath()).join();
	}
}
