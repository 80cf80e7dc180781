// Stand-in for Minecraft's BlockState (not the real game): a block plus one value per property; interned by Block.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
	private final Block block;
	private final List<Comparable<?>> values;
	public BlockState(Block block, List<Comparable<?>> values) { this.block = block; this.values = values; }
	public Block getBlock() { return block; }
	public Collection<Property<?>> getProperties() { return block.properties; }
	/**
	 * Only Blocks.AIR counts as air in this stub, whereas Minecraft also treats cave air and void
	 * air as air.
	 */
	public boolean isAir() { return block == Blocks.AIR; }
	public boolean is(Block b) { return block == b; }

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> p) { return (T) values.get(index(p)); }

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
		if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException(value + " is not a value of " + p.getName());
		List<Comparable<?>> v = new ArrayList<>(values);
		v.set(index(p), value);
		return block.withValues(List.copyOf(v));
	}

	private int index(Property<?> p) {
		int i = block.properties.indexOf(p);
		if (i < 0) throw new IllegalArgumentException("Cannot get property " + p.getName() + " as it does not exist in " + BuiltInRegistries.BLOCK.getKey(block));
		return i;
	}
}
