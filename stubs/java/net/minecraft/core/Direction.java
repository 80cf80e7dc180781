// Stand-in for Minecraft's Direction (not the real game): only what the mod and the host call.
package net.minecraft.core;

import java.util.Locale;
import net.minecraft.util.Mth;

public enum Direction {
	DOWN, UP, NORTH, SOUTH, WEST, EAST;

	public String getName() { return name().toLowerCase(Locale.ROOT); }

	/** Horizontal facing of a yaw: 0 south, 90 west, 180 north, 270 east. */
	public static Direction fromYRot(double yaw) {
		return new Direction[] {SOUTH, WEST, NORTH, EAST}[Mth.floor(yaw / 90.0 + 0.5) & 3];
	}
}
