// Stand-in for Minecraft's EntityType (not the real game): a few types with their max health (0: not living).
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class EntityType {
	public static final EntityType PLAYER = reg("player", 20), PIG = reg("pig", 10), COW = reg("cow", 10), SHEEP = reg("sheep", 8),
		CHICKEN = reg("chicken", 4), ZOMBIE = reg("zombie", 20), SKELETON = reg("skeleton", 20), MINECART = reg("minecart", 0);

	private final float maxHealth;
	private EntityType(float maxHealth) { this.maxHealth = maxHealth; }
	private static EntityType reg(String id, float maxHealth) { return BuiltInRegistries.ENTITY_TYPE.register(id, new EntityType(maxHealth)); }

	public float maxHealth() { return maxHealth; }

	/** "Pig", "Zombie" ...: the id's words capitalised. */
	public Component getDescription() {
		// Builds a literal name from the registry id, unlike Minecraft, whose description is a
		// translatable component keyed by the type's description id.
		return Component.literal(Arrays.stream(BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath().split("_"))
			.map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1)).collect(Collectors.joining(" ")));
	}

	public Entity create(ServerLevel level, double x, double y, double z) {
		return maxHealth > 0 ? new LivingEntity(this, level, x, y, z) : new Entity(this, level, x, y, z);
	}
}
