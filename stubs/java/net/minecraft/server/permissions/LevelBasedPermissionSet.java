// Stand-in for Minecraft's LevelBasedPermissionSet (not the real game): a permission level 0..4.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet {
	ALL, MODERATOR, GAMEMASTER, ADMIN, OWNER;
	/** True when this set's level (its ordinal) reaches the asked level. */
	public boolean hasPermission(int level) { return ordinal() >= level; }
}
