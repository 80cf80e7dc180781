// Stand-in for Minecraft's Blocks (not the real game): a small block registry (every block a full cube).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
	private Blocks() {}
	private static final Property<Direction> FACING = new Property<>("facing", Direction::getName,
		List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
	private static final Property<String> HALF = Property.of("half", "bottom", "top");

	/**
	 * Unlike Minecraft, stairs here lack shape and waterlogged, slabs lack waterlogged, leaves
	 * lack distance and persistent, and water has no level property.
	 */
	public static final Block AIR = reg("air"), STONE = reg("stone"), DIRT = reg("dirt"), GRASS_BLOCK = reg("grass_block"),
		BEDROCK = reg("bedrock"), COBBLESTONE = reg("cobblestone"), OAK_PLANKS = reg("oak_planks"),
		OAK_LOG = reg("oak_log", Property.of("axis", "y", "x", "z")), OAK_LEAVES = reg("oak_leaves"), GLASS = reg("glass"),
		STONE_BRICKS = reg("stone_bricks"), BRICKS = reg("bricks"), SAND = reg("sand"), GRAVEL = reg("gravel"),
		WHITE_WOOL = reg("white_wool"), GLOWSTONE = reg("glowstone"), TORCH = reg("torch"), WATER = reg("water"),
		OAK_STAIRS = reg("oak_stairs", FACING, HALF), OAK_SLAB = reg("oak_slab", Property.of("type", "bottom", "top", "double"));

	private static Block reg(String id, Property<?>... properties) { return BuiltInRegistries.BLOCK.register(id, new Block(properties)); }
}
