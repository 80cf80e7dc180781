// Stand-in for Minecraft's MutableComponent (not the real game): only what the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
	private final StringBuilder text;
	MutableComponent(String text) { this.text = new StringBuilder(text); }
	/** Styles only colour the real chat; the stand-in keeps the plain text. */
	public MutableComponent withStyle(ChatFormatting... formats) { return this; }
	public MutableComponent append(Component sibling) { text.append(sibling.getString()); return this; }
	@Override public String getString() { return text.toString(); }
}
