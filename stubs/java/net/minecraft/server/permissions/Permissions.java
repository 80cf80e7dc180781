// Stand-in for Minecraft's Permissions (not the real game): a permission is its level here.
package net.minecraft.server.permissions;

public final class Permissions {
	private Permissions() {}
	public static final int COMMANDS_GAMEMASTER = LevelBasedPermissionSet.GAMEMASTER.ordinal();
}
