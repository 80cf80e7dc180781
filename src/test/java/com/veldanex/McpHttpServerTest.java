/*
 * Checks the MCP endpoint over real loopback HTTP: the bridge is turned on once, then each test
 * posts JSON-RPC bodies through Host.post or Host.rpc and checks status codes, headers and the
 * returned JSON. The tests cover version negotiation and the tool list, the token and Origin
 * checks, malformed bodies, notifications and batches, unknown methods and tools, and other HTTP
 * methods and paths.
 */
package com.veldanex;

import static com.veldanex.Host.post;
import static com.veldanex.Host.rpc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MCP protocol over loopback HTTP, and the checks in front of it. */
class McpHttpServerTest {
	/**
	 * PING carries an id, so it expects a reply. NOTE has none, which makes it a JSON-RPC
	 * notification that gets no reply.
	 */
	private static final String PING = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
	private static final String NOTE = "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}";

	@BeforeAll
	static void on() {
		// Host.bridgeOn sends /agent on only when the bridge is off, so this changes nothing if
		// another test class already turned it on.
		Host.bridgeOn();
	}

	@Test
	void initializeAndListTools() throws Exception {
		HttpResponse<String> init = post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\"}}");
		assertEquals(200, init.statusCode());
		// A fresh initialize must hand back a session id header.
		assertTrue(init.headers().firstValue("Mcp-Session-Id").isPresent());
		JsonObject result = JsonParser.parseString(init.body()).getAsJsonObject().getAsJsonObject("result");
		assertEquals("2025-06-18", result.get("protocolVersion").getAsString());
		// A protocol version the server does not know is answered with the server's own version
		// rather than with an error.
		assertEquals("2025-11-25", rpc("initialize", "{\"protocolVersion\":\"1999-01-01\"}")
			.getAsJsonObject("result").get("protocolVersion").getAsString());
		JsonArray tools = rpc("tools/list", "{}").getAsJsonObject("result").getAsJsonArray("tools");
		// The list has a fixed size and order: 12 tools, with get_status first.
		assertEquals(12, tools.size());
		assertEquals("get_status", tools.get(0).getAsJsonObject().get("name").getAsString());
	}

	@Test
	void tokenAndOrigin() throws Exception {
		// Host.post uses setHeader, so this pair replaces the real token instead of adding a
		// second Authorization header.
		assertEquals(401, post(PING, "Authorization", "Bearer wrong").statusCode());
		// A foreign Origin is refused with 403 even when the token is good, while a localhost
		// Origin (here on port 3000) passes.
		assertEquals(403, post(PING, "Origin", "http://evil.com").statusCode());
		assertEquals(200, post(PING, "Origin", "http://localhost:3000").statusCode());
	}

	@Test
	void parseErrorBatchesAndNotifications() throws Exception {
		HttpResponse<String> bad = post("{not json");
		assertEquals(400, bad.statusCode());
		JsonObject error = JsonParser.parseString(bad.body()).getAsJsonObject();
		// Unparseable JSON gets HTTP 400 and error -32700 with a null id, since no id could be
		// read from the body.
		assertEquals(-32700, error.getAsJsonObject("error").get("code").getAsInt());
		assertTrue(error.get("id").isJsonNull());
		// A lone notification, or a batch made only of notifications, gets 202 Accepted and no
		// JSON-RPC reply.
		assertEquals(202, post(NOTE).statusCode());
		assertEquals(202, post("[" + NOTE + "," + NOTE + "]").statusCode());
		JsonArray batch = JsonParser.parseString(post("[" + PING + "," + NOTE + ",{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"ping\"}]").body()).getAsJsonArray();
		// In the mixed batch only the two requests are answered, in order, so the reply to id 2 is
		// the second element.
		assertEquals(2, batch.size());
		assertEquals(2, batch.get(1).getAsJsonObject().get("id").getAsInt());
	}

	@Test
	void unknownMethodAndTool() throws Exception {
		assertEquals(-32601, rpc("no/such", "{}").getAsJsonObject("error").get("code").getAsInt());
		// An unknown tool name comes back as a JSON-RPC invalid-params error, not as a tool result
		// with isError.
		assertEquals(-32602, rpc("tools/call", "{\"name\":\"fly\"}").getAsJsonObject("error").get("code").getAsInt());
	}

	@Test
	void otherMethodsAndPaths() throws Exception {
		HttpClient http = HttpClient.newHttpClient();
		String url = BridgeConfig.INSTANCE.url();
		// The builder is reused: GET() and DELETE() each change its method, while the
		// Authorization header stays on it.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + BridgeConfig.INSTANCE.token);
		assertEquals(405, http.send(b.GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		// DELETE is accepted and answers with an empty JSON object.
		assertEquals("{}", http.send(b.DELETE().build(), HttpResponse.BodyHandlers.ofString()).body());
		HttpRequest other = HttpRequest.newBuilder(URI.create(url.replace("/mcp", "/x"))).build();
		// Any path other than /mcp gets 404, here even with no token at all.
		assertEquals(404, http.send(other, HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
