// Stand-in for Minecraft's FoodData (not the real game): a full food bar (the stand-in has no hunger).
package net.minecraft.world.food;

public class FoodData {
	private final int foodLevel = 20;
	public int getFoodLevel() { return foodLevel; }
}
