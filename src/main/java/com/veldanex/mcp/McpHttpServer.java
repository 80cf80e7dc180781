/*
 * Serves MCP as JSON-RPC on a loopback HTTP port from BridgeConfig, turning tool calls into work
 * done by Tools against the running Minecraft server. Each request passes through handle, which
 * checks the Origin header and a bearer token before branching on the HTTP method. POST bodies are
 * parsed as one message or a batch, and dispatch sends each message to a handler whose result is
 * wrapped in a JSON-RPC response. start must run before requests can arrive, and stop releases the
 * listener and its threads through the shared http and executor fields.
 */
package com.veldanex.mcp;

import com.veldanex.VeldaNex;
import com.veldanex.Bridge;
import com.veldanex.BridgeConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;

/**
 * Implementation of the MCP "Streamable HTTP" transport.
 *
 * One endpoint: {@code POST /mcp} carries JSON-RPC messages (the response is a
 * single JSON object or a batch array; notifications are acknowledged with
 * 202 Accepted). {@code DELETE /mcp} is acknowledged with an empty object.
 * Everything runs over loopback HTTP.
 */
public final class McpHttpServer {
	/** Protocol revisions this server understands, newest first. */
	private static final List<String> PROTOCOL_VERSIONS = List.of(
		"2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05");

	/** Largest accepted request body. */
	private static final int MAX_BODY = 16 * 1024 * 1024;

	private final MinecraftServer server;
	private final BridgeConfig config;
	private final Tools tools;
	/**
	 * http and executor stay null until start runs, and stop checks for that.
	 */
	private HttpServer http;
	private ExecutorService executor;

	public McpHttpServer(MinecraftServer server, BridgeConfig config) {
		this.server = server;
		this.config = config;
		this.tools = new Tools(server);
	}

	public void start() throws IOException {
		// Loopback only, so the build tools are not exposed to the network.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.port), 16);
		// Four daemon threads handle requests, so several calls can be in flight at once and the
		// threads do not keep the JVM alive on shutdown.
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "VeldaNex-HTTP");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/mcp", this::handle);
		// Any other path gets a 404 with a hint pointing to /mcp.
		http.createContext("/", ex -> send(ex, 404, "text/plain", "Agent Bridge: the MCP endpoint is /mcp"));
		http.start();
	}

	public void stop() {
		if (http != null) {
			// A delay of 0 stops without waiting for exchanges in progress; shutdownNow then
			// interrupts the worker threads.
			http.stop(0);
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// DNS-rebinding guard: a request with an Origin must come from
			// localhost. Requests without an Origin are allowed.
			if (!originAllowed(ex)) {
				send(ex, 403, "application/json", "{\"error\":\"Origin not allowed\"}");
				return;
			}
			// Authentication comes after the origin check and before any method handling, so
			// DELETE also needs the token.
			if (!authorized(ex)) {
				send(ex, 401, "application/json",
					"{\"error\":\"Missing or wrong bearer token. Run /agent setup in Minecraft to copy the connect command.\"}");
				return;
			}
			switch (ex.getRequestMethod()) {
				case "POST" -> handlePost(ex);
				case "DELETE" -> send(ex, 200, "application/json", "{}");
				default -> {
					ex.getResponseHeaders().set("Allow", "POST, DELETE");
					send(ex, 405, "text/plain", "");
				}
			}
		} catch (Exception e) {
			VeldaNex.LOGGER.warn("MCP request failed", e);
			// If headers were already sent before the failure, this second send throws and the
			// IOException is dropped; the exchange is still closed in finally.
			try {
				send(ex, 500, "application/json", "{\"error\":\"internal error\"}");
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void handlePost(HttpExchange ex) throws IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			// Reading one byte past the limit tells a body of exactly MAX_BODY bytes apart from a
			// larger one, without reading the whole oversized body.
			body = in.readNBytes(MAX_BODY + 1);
		}
		if (body.length > MAX_BODY) {
			send(ex, 413, "application/json", "{\"error\":\"request too large\"}");
			return;
		}
		JsonElement parsed;
		try {
			parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 400, "application/json", error(null, -32700, "Parse error").toString());
			return;
		}

		if (parsed.isJsonArray()) {
			JsonArray responses = new JsonArray();
			for (JsonElement el : parsed.getAsJsonArray()) {
				JsonObject r = dispatch(el, ex);
				if (r != null) {
					responses.add(r);
				}
			}
			// A batch made only of notifications or client responses yields no entries and is
			// answered with 202 and no body.
			if (responses.isEmpty()) {
				send(ex, 202, null, "");
			} else {
				send(ex, 200, "application/json", responses.toString());
			}
		} else {
			JsonObject r = dispatch(parsed, ex);
			if (r == null) {
				send(ex, 202, null, "");
			} else {
				send(ex, 200, "application/json", r.toString());
			}
		}
	}

	/** Returns the JSON-RPC response, or null for notifications. */
	private JsonObject dispatch(JsonElement el, HttpExchange ex) {
		if (!el.isJsonObject()) {
			// A message that is not an object, including such an entry inside a batch, gets an
			// Invalid Request error with a null id.
			return error(null, -32600, "Invalid Request");
		}
		JsonObject msg = el.getAsJsonObject();
		JsonElement id = msg.get("id");
		if (!msg.has("method")) {
			return null; // a response object from the client; nothing to do
		}
		// Params that are missing or not an object are replaced with an empty object below, so
		// handlers need no null check.
		String method = msg.get("method").getAsString();
		JsonObject params = msg.has("params") && msg.get("params").isJsonObject()
			? msg.getAsJsonObject("params") : new JsonObject();
		// A missing or JSON null id marks a notification. It is still executed, but no response is
		// produced, even on error.
		boolean notification = id == null || id.isJsonNull();

		try {
			JsonObject result = switch (method) {
				case "initialize" -> initialize(params, ex);
				case "ping" -> new JsonObject();
				case "tools/list" -> tools.list();
				case "tools/call" -> tools.call(params);
				case "resources/list" -> listOf("resources");
				case "resources/templates/list" -> listOf("resourceTemplates");
				case "prompts/list" -> listOf("prompts");
				case "logging/setLevel" -> new JsonObject();
				default -> {
					// Unknown methods under notifications/ are accepted silently; any other
					// unknown method becomes Method not found (-32601).
					if (method.startsWith("notifications/")) {
						yield null; // notifications/initialized and friends
					}
					throw new RpcException(-32601, "Method not found: " + method);
				}
			};
			// A null result from a known method also produces no response, and the caller then
			// answers 202.
			if (notification || result == null) {
				return null;
			}
			JsonObject resp = new JsonObject();
			resp.addProperty("jsonrpc", "2.0");
			resp.add("id", id);
			resp.add("result", result);
			return resp;
		} catch (RpcException e) {
			return notification ? null : error(id, e.code, e.getMessage());
		} catch (Exception e) {
			VeldaNex.LOGGER.warn("MCP method {} failed", method, e);
			// Unexpected failures are logged and become -32603 with the exception message.
			return notification ? null : error(id, -32603, "Internal error: " + e.getMessage());
		}
	}

	private JsonObject initialize(JsonObject params, HttpExchange ex) {
		// Example: a requested "2025-06-18" is echoed back, while an unlisted or absent version is
		// answered with the newest entry, "2025-11-25".
		String requested = params.has("protocolVersion")
			? params.get("protocolVersion").getAsString() : PROTOCOL_VERSIONS.getFirst();
		String version = PROTOCOL_VERSIONS.contains(requested) ? requested : PROTOCOL_VERSIONS.getFirst();

		// Name our chat messages after the client that connected.
		String name = "Agent";
		if (params.has("clientInfo") && params.getAsJsonObject("clientInfo").has("name")) {
			name = prettyClientName(params.getAsJsonObject("clientInfo").get("name").getAsString());
		}
		// The client name is set directly on the HTTP thread, while the connected notice is queued
		// onto the server thread.
		Bridge.setClientName(name);
		final String shown = name;
		server.execute(() -> Bridge.activity(server, "connected (" + shown + ")"));

		JsonObject result = new JsonObject();
		result.addProperty("protocolVersion", version);
		JsonObject caps = new JsonObject();
		JsonObject toolsCap = new JsonObject();
		toolsCap.addProperty("listChanged", false);
		caps.add("tools", toolsCap);
		result.add("capabilities", caps);
		JsonObject info = new JsonObject();
		info.addProperty("name", "minecraft-agent-bridge");
		info.addProperty("title", "Minecraft (Agent Bridge)");
		info.addProperty("version", "1.1.1");
		result.add("serverInfo", info);
		result.addProperty("instructions", Tools.INSTRUCTIONS);
		// Each initialize returns a fresh random session id in the response header.
		ex.getResponseHeaders().set("Mcp-Session-Id", UUID.randomUUID().toString());
		return result;
	}

	private static String prettyClientName(String raw) {
		String lower = raw.toLowerCase();
		// Example: "claude-code" becomes "Claude"; a name that matches neither check is returned
		// unchanged.
		if (lower.contains("claude")) {
			return "Claude";
		}
		if (lower.contains("codex")) {
			return "Codex";
		}
		return raw;
	}

	private static JsonObject listOf(String key) {
		JsonObject o = new JsonObject();
		o.add(key, new JsonArray());
		return o;
	}

	private boolean authorized(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		// The scheme is matched regardless of case, and the token after it is trimmed before
		// comparison.
		if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
			byte[] given = header.substring(7).trim().getBytes(StandardCharsets.UTF_8);
			byte[] expected = config.token.getBytes(StandardCharsets.UTF_8);
			// MessageDigest.isEqual takes time independent of where the bytes first differ, and
			// arrays of different length compare unequal.
			return MessageDigest.isEqual(given, expected);
		}
		return false;
	}

	private static boolean originAllowed(HttpExchange ex) {
		String origin = ex.getRequestHeaders().getFirst("Origin");
		// An absent Origin, an empty one or the literal "null" passes, so non-browser clients need
		// not send one.
		if (origin == null || origin.isEmpty() || origin.equals("null")) {
			return true;
		}
		try {
			// URI.getHost keeps the brackets on an IPv6 literal, so an IPv6 loopback origin yields
			// "[::1]"; both forms are accepted. A malformed origin throws and is rejected.
			String host = URI.create(origin).getHost();
			return host != null && (host.equals("localhost") || host.equals("127.0.0.1")
				|| host.equals("[::1]") || host.equals("::1"));
		} catch (Exception e) {
			return false;
		}
	}

	private static JsonObject error(JsonElement id, int code, String message) {
		JsonObject resp = new JsonObject();
		resp.addProperty("jsonrpc", "2.0");
		// Gson stores a null id as JSON null, which is what parse errors and invalid requests
		// need.
		resp.add("id", id);
		JsonObject err = new JsonObject();
		err.addProperty("code", code);
		err.addProperty("message", message);
		resp.add("error", err);
		return resp;
	}

	private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (contentType != null) {
			// Content-Type is set only when one is given; the 202 replies pass null and send none.
			ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		}
		if (bytes.length == 0) {
			// A length of -1 tells HttpExchange there is no body, so no output stream is opened.
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static final class RpcException extends RuntimeException {
		/**
		 * The JSON-RPC error code that dispatch places in the error response.
		 */
		final int code;

		public RpcException(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
