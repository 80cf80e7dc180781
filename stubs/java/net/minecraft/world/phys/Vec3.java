// Stand-in for Minecraft's Vec3 (not the real game): only what the mod and the host call.
package net.minecraft.world.phys;

public class Vec3 {
	public final double x, y, z;
	public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
}
