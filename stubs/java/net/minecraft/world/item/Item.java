// Stand-in for Minecraft's Item (not the real game): identified through BuiltInRegistries.ITEM.
package net.minecraft.world.item;

public class Item {}
