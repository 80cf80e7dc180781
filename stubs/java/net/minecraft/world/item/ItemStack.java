// Stand-in for Minecraft's ItemStack (not the real game): only what the mod calls.
package net.minecraft.world.item;

public final class ItemStack {
	private final Item item;
	private final int count;
	public ItemStack(Item item, int count) { this.item = item; this.count = count; }
	public Item getItem() { return item; }
	public int getCount() { return count; }
	public boolean isEmpty() { return count <= 0 || item == Items.AIR; }
}
