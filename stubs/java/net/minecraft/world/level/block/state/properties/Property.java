// Stand-in for Minecraft's Property (not the real game): a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class Property<T extends Comparable<T>> {
	private final String name;
	private final Function<T, String> names;
	private final List<T> values; // the first one is the default
	public Property(String name, Function<T, String> names, List<T> values) { this.name = name; this.names = names; this.values = values; }
	public static Property<String> of(String name, String... values) { return new Property<>(name, v -> v, List.of(values)); }
	public String getName() { return name; }
	public String getName(T value) { return names.apply(value); }
	public List<T> getPossibleValues() { return values; }
	public Optional<T> getValue(String text) { return values.stream().filter(v -> getName(v).equals(text)).findFirst(); }
}
