// Stand-in for Minecraft's Registry (not the real game): id <-> value, what the mod and the host call.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> implements HolderLookup<T> {
	private final ResourceKey<Registry<T>> key;
	private final Map<Identifier, T> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> ids = new IdentityHashMap<>();
	public Registry(ResourceKey<Registry<T>> key) { this.key = key; }
	public ResourceKey<Registry<T>> key() { return key; }

	public <V extends T> V register(String path, V value) {
		Identifier id = Identifier.withDefaultNamespace(path);
		byId.put(id, value);
		ids.put(value, id);
		return value;
	}

	public Identifier getKey(T value) { return ids.get(value); }
	@Override public Optional<T> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
}
