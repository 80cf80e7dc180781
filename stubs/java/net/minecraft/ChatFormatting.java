// Stand-in for Minecraft's ChatFormatting (not the real game): only what the mod calls. Styles are dropped (plain text).
package net.minecraft;

public enum ChatFormatting { AQUA, DARK_GRAY, GOLD, GRAY, GREEN, ITALIC, RED, WHITE, YELLOW }
