// Stand-in for Minecraft's Component (not the real game): only what the mod calls; plain text without styles.
package net.minecraft.network.chat;

public interface Component {
	String getString();

	static MutableComponent literal(String text) { return new MutableComponent(text); }
}
