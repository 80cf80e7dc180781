// Stand-in for Minecraft's RenderTarget (not the real game): only its size.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
	public int width, height;
	public RenderTarget(int width, int height) { this.width = width; this.height = height; }
}
