/*
 * Calls each MCP tool through Host.call against the one shared host world, and checks the text
 * returned and the blocks left behind, read back through Host.block on the server thread. Build
 * tests work in separate areas (x 200, 300, 400, 500) so their blocks don't meet. They still share
 * one undo history and one config object, so any test that lowers a limit restores it in a finally
 * block.
 */
package com.veldanex;

import static com.veldanex.Host.block;
import static com.veldanex.Host.call;
import static com.veldanex.Host.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Each MCP tool through tools/call, then the rules the build tools rest on. */
class ToolsTest {
	/**
	 * Tool failures arrive as a normal result with isError true rather than as a JSON-RPC error,
	 * and a result without the flag counts as success.
	 */
	private static boolean failed(JsonObject result) {
		return result.has("isError") && result.get("isError").getAsBoolean();
	}

	@Test
	void readTools() throws Exception {
		// This depends on the player standing at spawn, which is why movePlayerLookAtAngles moves
		// the player back there at its end.
		assertTrue(text(call("get_status", "{}")).contains("Player: Player\nPosition: x=0.5 y=64.0 z=0.5"));
		// The box spans x 0 to 1 and y 63 to 64 at z 0, so it is 2 by 2 by 1. The ground row at y
		// 63 prints as ##, and y 64 prints as all air.
		String scan = text(call("scan_area", "{\"x1\":0,\"y1\":63,\"z1\":0,\"x2\":1,\"y2\":64,\"z2\":0}"));
		assertTrue(scan.contains("2 wide (x) x 2 tall (y) x 1 deep (z)"), scan);
		assertTrue(scan.contains("y=63:\n##\n") && scan.contains("y=64: all air"), scan);
		// Radius 1 around 100,100 covers a 3 by 3 grid, and on flat ground at 63 each row reads 63
		// 63 63.
		String surface = text(call("get_surface", "{\"x\":100,\"z\":100,\"radius\":1}"));
		assertTrue(surface.contains("Ground y ranges 63 to 63") && surface.contains("63 63 63\n"), surface);
		assertTrue(text(call("get_entities", "{}")).startsWith("0 entities within 32 blocks"));
	}

	@Test
	void buildToolsAndUndo() throws Exception {
		String set = text(call("set_blocks", "{\"blocks\":[{\"x\":200,\"y\":64,\"z\":0,\"block\":\"stone\"}]}"));
		// The stone goes at 200,64,0 where there was air, so one block is placed and none was
		// already stone.
		assertEquals("Placed 1 blocks (0 were already that block).", set);
		assertEquals("stone", block(200, 64, 0));
		// The fill covers x 200 and 201 at y 64, turning the stone and the air into planks as one
		// undo action.
		call("fill", "{\"x1\":200,\"y1\":64,\"z1\":0,\"x2\":201,\"y2\":64,\"z2\":0,\"block\":\"oak_planks\"}");
		assertEquals("oak_planks", block(201, 64, 0));
		// Latest first: the fill is reverted, the stone comes back; steps 0 counts as one.
		assertTrue(text(call("undo", "{\"steps\":0}")).startsWith("Undid fill"));
		assertEquals("stone", block(200, 64, 0));
		assertEquals("air", block(201, 64, 0));
		// The history holds at most 100 actions, so 500 steps empties it, including actions left
		// by other tests. That takes the set_blocks stone back to air.
		call("undo", "{\"steps\":500}");
		assertEquals("air", block(200, 64, 0));
		// With the history empty, even a negative step count only reports that there is nothing to
		// undo.
		assertEquals("Nothing to undo.", text(call("undo", "{\"steps\":-5}")));
	}

	@Test
	void buildStructureOffsetsAndUnknownCharacters() throws Exception {
		// Layers stack upward from the origin's y, each string is a row along z, and its
		// characters run along x. The # in the second layer, third row (after an empty row),
		// fourth character therefore lands at 303,65,22.
		String out = text(call("build_structure", "{\"origin\":{\"x\":300,\"y\":64,\"z\":20},\"palette\":{\"#\":\"stone\"},"
			+ "\"layers\":[[\"x\"],[\".\",\"\",\"...#\"]]}"));
		assertTrue(out.startsWith("Built structure at 300 64 20: 1 blocks changed."), out);
		assertTrue(out.contains("characters not in the palette were skipped: [x]"), out);
		assertEquals("stone", block(303, 65, 22));
		// The unknown x in the first layer is reported and skipped, so the origin stays air.
		assertEquals("air", block(300, 64, 20));
	}

	@Test
	void fillModes() throws Exception {
		// The box runs from 400,64,0 to 402,66,2, 27 blocks in all, and 401,65,1 is its only inner
		// block.
		String box = ",\"x1\":400,\"y1\":64,\"z1\":0,\"x2\":402,\"y2\":66,\"z2\":2}";
		call("fill", "{\"block\":\"dirt\"" + box);
		call("set_blocks", "{\"blocks\":[{\"x\":400,\"y\":64,\"z\":0,\"block\":\"stone\"}]}");
		// only_replace turns just the one stone corner into glass; the dirt beside it stays.
		call("fill", "{\"block\":\"glass\",\"only_replace\":\"stone\"" + box);
		assertEquals("glass", block(400, 64, 0));
		assertEquals("dirt", block(401, 64, 0));
		// outline puts stone on the 26 shell blocks and leaves the inner block as it was (dirt).
		call("fill", "{\"block\":\"stone\",\"mode\":\"outline\"" + box);
		assertEquals("dirt", block(401, 65, 1));
		assertEquals("stone", block(400, 64, 0));
		// hollow puts glass on the shell and clears the inside to air.
		call("fill", "{\"block\":\"glass\",\"mode\":\"hollow\"" + box);
		assertEquals("air", block(401, 65, 1));
		assertEquals("glass", block(402, 66, 2));
		// keep fills only air, so the cleared inner block becomes stone while the glass shell
		// stays.
		call("fill", "{\"block\":\"stone\",\"mode\":\"keep\"" + box);
		assertEquals("stone", block(401, 65, 1));
		assertEquals("glass", block(400, 64, 0));
		assertTrue(failed(call("fill", "{\"block\":\"stone\",\"mode\":\"swap\"" + box)));
	}

	@Test
	void limits() throws Exception {
		int max = BridgeConfig.INSTANCE.maxBlocksPerCall;
		// The config is one object for the whole test JVM, so the lowered limit must be restored
		// for the other tests.
		BridgeConfig.INSTANCE.maxBlocksPerCall = 8;
		try {
			String entry = "{\"x\":500,\"y\":64,\"z\":0,\"block\":\"stone\"}";
			// Nine entries against a limit of 8 are refused up front, and the count appears in the
			// text.
			assertTrue(text(call("set_blocks", "{\"blocks\":[" + (entry + ",").repeat(8) + entry + "]}")).startsWith("Too many blocks (9)"));
			// A 3 by 1 by 3 box is 9 blocks, one over the limit.
			JsonObject fill = call("fill", "{\"x1\":500,\"y1\":64,\"z1\":0,\"x2\":502,\"y2\":64,\"z2\":2,\"block\":\"stone\"}");
			assertTrue(failed(fill) && text(fill).startsWith("That touches 9 blocks"), text(fill));
			// Corners wider apart than the int range must not wrap the size and pass the limit.
			JsonObject wide = call("fill", "{\"x1\":0,\"y1\":64,\"z1\":0,\"x2\":3000000000,\"y2\":64,\"z2\":0,\"block\":\"stone\"}");
			// 2147483648 is one more than the int maximum, a count an int cannot hold; held as a
			// long, it stays above the limit.
			assertTrue(text(wide).startsWith("That touches 2147483648 blocks"), text(wide));
			JsonObject build = call("build_structure", "{\"origin\":{\"x\":500,\"y\":64,\"z\":0},\"palette\":{\"#\":\"stone\"},\"layers\":[[\"#########\"]]}");
			assertTrue(text(build).startsWith("That touches 9 blocks"), text(build));
			// All three refused calls aimed at 500,64,0, so air there shows that none of them
			// placed a block.
			assertEquals("air", block(500, 64, 0));
		} finally {
			BridgeConfig.INSTANCE.maxBlocksPerCall = max;
		}
		// 100 by 100 by 100 is 1,000,000 blocks, far over the default scan limit of 32768, so the
		// reply names the limit.
		String scan = text(call("scan_area", "{\"x1\":0,\"y1\":0,\"z1\":0,\"x2\":99,\"y2\":99,\"z2\":99}"));
		assertTrue(scan.contains("the scan limit is " + BridgeConfig.INSTANCE.maxScanVolume), scan);
	}

	@Test
	void runCommandAndItsRefusals() throws Exception {
		// A leading slash on the command is accepted.
		JsonObject ok = call("run_command", "{\"command\":\"/time set day\"}");
		assertFalse(failed(ok), text(ok));
		// These commands are refused with or without the minecraft: namespace. The bridge still
		// running afterwards shows that agent off never ran.
		for (String cmd : new String[] {"agent off", "claude hi", "codex hi", "minecraft:agent off"}) {
			assertEquals("The agent cannot change the bridge or start other agents.", text(call("run_command", "{\"command\":\"" + cmd + "\"}")));
		}
		assertTrue(Bridge.isRunning());
		BridgeConfig.INSTANCE.allowCommands = false;
		try {
			// With allowCommands off, even a harmless command is refused; the finally block turns
			// it back on for the other tests.
			assertTrue(text(call("run_command", "{\"command\":\"time set day\"}")).startsWith("run_command is turned off"));
		} finally {
			BridgeConfig.INSTANCE.allowCommands = true;
		}
	}

	@Test
	void movePlayerLookAtAngles() throws Exception {
		// Eyes sit 1.62 above the feet, so a target at y 81.62 seen from feet at y 80 is level.
		// Straight along +z is yaw 0, pitch 0, and -?0 allows a printed negative zero.
		String south = text(call("move_player", "{\"x\":0.5,\"y\":80,\"z\":0.5,\"look_at\":{\"x\":0.5,\"y\":81.62,\"z\":20.5}}"));
		assertTrue(south.matches("Player now at 0\\.5 80\\.0 0\\.5, yaw -?0, pitch -?0\\."), south);
		// Without x, y and z the player stays put, and a target 20 blocks along +x gives yaw -90.
		String east = text(call("move_player", "{\"look_at\":{\"x\":20.5,\"y\":81.62,\"z\":0.5}}"));
		assertTrue(east.matches(".*yaw -90, pitch -?0\\."), east);
		// 10 up and 10 along +z is 45 degrees upward, which Minecraft writes as pitch -45.
		String up = text(call("move_player", "{\"look_at\":{\"x\":0.5,\"y\":91.62,\"z\":10.5}}"));
		assertTrue(up.matches(".*yaw -?0, pitch -45\\."), up);
		// Puts the player back at spawn facing +z, which readTools expects.
		call("move_player", "{\"x\":0.5,\"y\":64,\"z\":0.5,\"yaw\":0,\"pitch\":0}");
	}

	@Test
	void sayAndScreenshot() throws Exception {
		// The log index is taken before the call, so await looks only at lines logged after this
		// point.
		int from = Host.SERVER.log().size();
		assertEquals("Said it.", text(call("say", "{\"message\":\"hello there\"}")));
		Host.await(from, "hello there");
		JsonObject image = call("screenshot", "{}").getAsJsonArray("content").get(0).getAsJsonObject();
		assertEquals("image/png", image.get("mimeType").getAsString());
		byte[] png = Base64.getDecoder().decode(image.get("data").getAsString());
		// Bytes 1 to 3 of any PNG file spell PNG, after the signature's first byte.
		assertEquals("PNG", new String(png, 1, 3));
	}
}
