// Stand-in for Minecraft's Block (not the real game): its properties and its interned states.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
	public static final int UPDATE_ALL = 3;
	public final List<Property<?>> properties;
	private final Map<List<Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();
	private final BlockState defaultState;

	public Block(Property<?>... properties) {
		this.properties = List.of(properties);
		defaultState = withValues(this.properties.stream().<Comparable<?>>map(p -> p.getPossibleValues().get(0)).toList());
	}

	/** One state object per set of values, so equal states are the same object. */
	public BlockState withValues(List<Comparable<?>> values) { return states.computeIfAbsent(values, v -> new BlockState(this, v)); }
	public BlockState defaultBlockState() { return defaultState; }
}
