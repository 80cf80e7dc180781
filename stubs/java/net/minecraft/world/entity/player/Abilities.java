// Stand-in for Minecraft's Abilities (not the real game): only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
	public boolean mayfly, flying;
}
