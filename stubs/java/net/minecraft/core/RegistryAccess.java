// Stand-in for Minecraft's RegistryAccess (not the real game): finds the built-in registries by key.
package net.minecraft.core;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
	@SuppressWarnings("unchecked")
	public <T> HolderLookup<T> lookupOrThrow(ResourceKey<Registry<T>> key) {
		for (Registry<?> r : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE)) {
			if (r.key().equals(key)) return (HolderLookup<T>) r;
		}
		throw new IllegalStateException("Missing registry: " + key.identifier());
	}
}
