// Stand-in for Minecraft's Items (not the real game): a few items.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
	private Items() {}
	public static final Item AIR = reg("air"), STONE = reg("stone"), OAK_PLANKS = reg("oak_planks"), DIAMOND_PICKAXE = reg("diamond_pickaxe");
	private static Item reg(String id) { return BuiltInRegistries.ITEM.register(id, new Item()); }
}
