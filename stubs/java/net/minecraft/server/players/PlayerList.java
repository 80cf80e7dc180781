// Stand-in for Minecraft's PlayerList (not the real game): the online players and broadcasts (printed and logged).
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	public PlayerList(MinecraftServer server) { this.server = server; }
	public List<ServerPlayer> getPlayers() { return players; }

	public void placeNewPlayer(ServerPlayer player) {
		players.add(player);
		player.level().addFreshEntity(player);
		broadcastSystemMessage(Component.literal(player.getName().getString() + " joined the game"), false);
	}

	/** Every player sees it; overlay (action bar) lines are logged the same way. */
	public void broadcastSystemMessage(Component message, boolean overlay) { server.logLine(message.getString()); }
}
