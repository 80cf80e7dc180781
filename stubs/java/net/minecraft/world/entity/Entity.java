// Stand-in for Minecraft's Entity (not the real game): type, level, position, rotation and name.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class Entity {
	private final EntityType type;
	protected ServerLevel level;
	protected double x, y, z;
	protected float yRot, xRot;
	private Component customName;

	public Entity(EntityType type, ServerLevel level, double x, double y, double z) {
		this.type = type; this.level = level; this.x = x; this.y = y; this.z = z;
	}
	public EntityType getType() { return type; }
	/**
	 * Typed as ServerLevel in this stub, unlike Minecraft's Entity, whose level() returns the
	 * general Level.
	 */
	public ServerLevel level() { return level; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public int getBlockX() { return Mth.floor(x); }
	public int getBlockY() { return Mth.floor(y); }
	public int getBlockZ() { return Mth.floor(z); }
	public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
	public Vec3 position() { return new Vec3(x, y, z); }
	public float getYRot() { return yRot; }
	public float getXRot() { return xRot; }
	public Direction getDirection() { return Direction.fromYRot(yRot); }
	public double distanceToSqr(Entity e) { double dx = x - e.x, dy = y - e.y, dz = z - e.z; return dx * dx + dy * dy + dz * dz; }
	public void setCustomName(Component name) { customName = name; }
	public boolean hasCustomName() { return customName != null; }
	public Component getName() { return customName != null ? customName : type.getDescription(); }
}
