// Stand-in for Minecraft's HolderLookup (not the real game): a registry looked up by id (no holders).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface HolderLookup<T> {
	Optional<T> get(Identifier id);
}
