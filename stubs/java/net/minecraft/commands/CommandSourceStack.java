// Stand-in for Minecraft's CommandSourceStack (not the real game): who runs a command, where, with which permission.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
	private final CommandSource source;
	private final Vec3 position;
	private final ServerLevel level;
	private final LevelBasedPermissionSet permissions;
	private final MinecraftServer server;
	private final ServerPlayer player;
	final Callback callback;

	public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, LevelBasedPermissionSet permissions,
			MinecraftServer server, ServerPlayer player, Callback callback) {
		this.source = source; this.position = position; this.level = level; this.permissions = permissions;
		this.server = server; this.player = player; this.callback = callback;
	}

	public CommandSourceStack withSource(CommandSource s) { return new CommandSourceStack(s, position, level, permissions, server, player, callback); }
	public CommandSourceStack withPermission(LevelBasedPermissionSet p) { return new CommandSourceStack(source, position, level, p, server, player, callback); }
	public CommandSourceStack withCallback(Callback c) { return new CommandSourceStack(source, position, level, permissions, server, player, c); }

	public LevelBasedPermissionSet permissions() { return permissions; }
	/** Null when the console (or anything but a player) runs the command. */
	public ServerPlayer getPlayer() { return player; }
	public MinecraftServer getServer() { return server; }
	public ServerLevel getLevel() { return level; }
	public Vec3 getPosition() { return position; }

	/**
	 * broadcastToAdmins is ignored; Minecraft also shows the message to other operators when it is
	 * true.
	 */
	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
		if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
	}

	public void sendFailure(Component message) {
		if (source.acceptsFailure()) source.sendSystemMessage(Component.literal("").append(message).withStyle(ChatFormatting.RED));
	}

	@FunctionalInterface
	public interface Callback { void onResult(boolean success, int result); }
}
