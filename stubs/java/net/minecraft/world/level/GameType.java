// Stand-in for Minecraft's GameType (not the real game): only what the mod calls.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
	SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
	public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
