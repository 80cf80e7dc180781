// Stand-in for Minecraft's MinecraftServer (not the real game): a server thread running queued tasks, the console,
// and what the host and tests call (runCommand, chat, log, stop).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource {
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	private final Thread thread = new Thread(this::runTasks, "Server thread");
	private final AtomicBoolean stopping = new AtomicBoolean();
	private volatile boolean running = true;
	private final Commands commands = new Commands();
	private final PlayerList playerList = new PlayerList(this);
	private final ServerLevel overworld = new ServerLevel(this);
	private final List<String> log = new ArrayList<>();

	void startThread() { thread.start(); }

	private void runTasks() {
		while (running) {
			try {
				tasks.take().run();
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				System.err.println("Error on the server thread:");
				t.printStackTrace();
			}
		}
	}

	/** Runs at once on the server thread, else queues for it. */
	public void execute(Runnable task) {
		if (Thread.currentThread() == thread) task.run();
		else tasks.add(task);
	}

	public <T> CompletableFuture<T> submit(Supplier<T> task) { return CompletableFuture.supplyAsync(task, this::execute); }

	public PlayerList getPlayerList() { return playerList; }
	public Commands getCommands() { return commands; }
	public ServerLevel overworld() { return overworld; }
	/** The world spawn: on the ground at the centre of block 0, 0. */
	Vec3 spawn() { return new Vec3(0.5, overworld.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5); }

	/** Runs a command line as the player on the server thread and waits for it. */
	public void runCommand(ServerPlayer player, String line) {
		submit(() -> { commands.performPrefixedCommand(player.createCommandSourceStack(), line); return null; }).join();
	}

	/** The player says text in chat: the chat event may block it, else everyone sees "<name> text". */
	public void chat(ServerPlayer player, String text) {
		submit(() -> {
			if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new PlayerChatMessage(text), player, new ChatType.Bound(player.getName()))) {
				playerList.broadcastSystemMessage(Component.literal("<" + player.getName().getString() + "> " + text), false);
			}
			return null;
		}).join();
	}

	/** The console: no player, permission level 4, output printed. */
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, spawn(), overworld, LevelBasedPermissionSet.OWNER, this, null, (ok, result) -> {});
	}

	@Override public void sendSystemMessage(Component message) { logLine("[to console] " + message.getString()); }

	/** Prints a line that a player or the console received and keeps it for log(). */
	public void logLine(String line) {
		synchronized (log) {
			log.add(line);
			System.out.println(line);
		}
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** Fires SERVER_STOPPING on the server thread, then ends that thread (waits unless called on it). */
	public void stop() {
		if (stopping.getAndSet(true)) return;
		CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
			try {
				ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
			} finally {
				running = false;
			}
		}, this::execute);
		if (Thread.currentThread() != thread) done.join();
	}
}
