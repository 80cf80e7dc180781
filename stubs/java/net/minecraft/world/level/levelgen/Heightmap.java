// Stand-in for Minecraft's Heightmap (not the real game): only the type the mod asks for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
	private Heightmap() {}
	public enum Types { WORLD_SURFACE }
}
