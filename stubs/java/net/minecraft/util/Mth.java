// Stand-in for Minecraft's Mth (not the real game): only what the mod calls.
package net.minecraft.util;

public final class Mth {
	public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

	private Mth() {}
	public static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
	public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
	public static double atan2(double y, double x) { return Math.atan2(y, x); }
	public static int floor(double d) { return (int) Math.floor(d); }

	/** Maps an angle to -180..180 (180 itself becomes -180). */
	public static float wrapDegrees(float d) {
		float f = d % 360.0F;
		if (f >= 180.0F) f -= 360.0F;
		if (f < -180.0F) f += 360.0F;
		return f;
	}
}
