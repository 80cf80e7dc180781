// Stand-in for Minecraft's LivingEntity (not the real game): an entity with health.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class LivingEntity extends Entity {
	private final float health;
	public LivingEntity(EntityType type, ServerLevel level, double x, double y, double z) {
		super(type, level, x, y, z);
		health = type.maxHealth();
	}
	public float getHealth() { return health; }
	public float getMaxHealth() { return getType().maxHealth(); }
}
