// Stand-in for Minecraft's BuiltInRegistries (not the real game): filled by Blocks, Items and EntityType.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
	private BuiltInRegistries() {}
	public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
	public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
	public static final Registry<EntityType> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
}
