// Stand-in for Minecraft's Registries (not the real game): the registry keys the mod and the host use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Registries {
	private Registries() {}
	public static final ResourceKey<Registry<Block>> BLOCK = key("block");
	public static final ResourceKey<Registry<Item>> ITEM = key("item");
	public static final ResourceKey<Registry<EntityType>> ENTITY_TYPE = key("entity_type");
	private static <T> ResourceKey<Registry<T>> key(String name) { return new ResourceKey<>(Identifier.withDefaultNamespace(name)); }
}
