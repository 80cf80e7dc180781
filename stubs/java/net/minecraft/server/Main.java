// Stand-in for Minecraft's server Main (not the real game): loads the mod as Fabric would and runs one player from the console.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class Main {
	private static MinecraftServer started;
	private Main() {}

	/** Options: nogui (dedicated server, no client), --no-op (the player is not an operator). */
	public static void main(String[] args) throws Exception {
		List<String> options = List.of(args);
		// Without nogui this also starts a client, whereas Minecraft's server Main never starts a
		// client and uses nogui only to skip its server window.
		boolean dedicated = options.contains("nogui") || options.contains("--nogui"), operator = !options.contains("--no-op");
		MinecraftServer server = start(dedicated, operator);
		ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
		System.out.println("Stand-in Minecraft host (not the real game), " + (dedicated ? "dedicated server (no client)" : "client with an integrated server")
			+ ".\nYou are " + player.getName().getString() + ", " + (operator ? "an operator" : "not an operator")
			+ ", in creative at " + player.getBlockX() + " " + player.getBlockY() + " " + player.getBlockZ()
			+ ".\nType /command or chat; end input (Ctrl-D) to stop.");
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					if (line.startsWith("/")) server.runCommand(player, line);
					else if (!line.isBlank()) server.chat(player, line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "Console reader");
		reader.start();
		reader.join();
		server.stop();
		System.out.println("Server stopped.");
	}

	/** Loads fabric.mod.json's entrypoints, registers commands, starts the server thread and puts "Player" in the world. */
	public static synchronized MinecraftServer start(boolean dedicated, boolean operator) {
		if (started != null) throw new IllegalStateException("The stand-in host starts once per JVM");
		JsonObject entrypoints;
		try (InputStream in = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
			if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
			entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("entrypoints");
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		for (Object o : create(entrypoints, "main")) ((ModInitializer) o).onInitialize();
		if (!dedicated) {
			new Minecraft();
			for (Object o : create(entrypoints, "client")) ((ClientModInitializer) o).onInitializeClient();
		}
		MinecraftServer server = new MinecraftServer();
		CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), new CommandBuildContext(),
			dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
		server.startThread();
		ServerPlayer player = new ServerPlayer(server.overworld(), "Player", operator, server.spawn());
		server.submit(() -> { server.getPlayerList().placeNewPlayer(player); return null; }).join();
		return started = server;
	}

	/** Entries are class names or {"value": class name}. */
	private static List<Object> create(JsonObject entrypoints, String kind) {
		List<Object> out = new ArrayList<>();
		if (entrypoints == null || !entrypoints.has(kind)) return out;
		for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
			String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
			try {
				// Only plain class names with a no-argument constructor work here; Fabric's
				// default adapter also takes Class::method and Class::field entries, and an
				// entry's adapter key is ignored.
				out.add(Class.forName(name).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Could not create entrypoint " + name, ex);
			}
		}
		return out;
	}
}
