// Stand-in for Minecraft's Identifier (not the real game): only what the mod and the host call.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
	public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
	/** "stone" or "minecraft:stone". */
	public static Identifier parse(String s) {
		int i = s.indexOf(':');
		return i < 0 ? withDefaultNamespace(s) : new Identifier(i == 0 ? "minecraft" : s.substring(0, i), s.substring(i + 1));
	}
	public String getPath() { return path; }
	@Override public String toString() { return namespace + ":" + path; }
}
