// Stand-in for Minecraft's NativeImage (not the real game): an ARGB image written as a real PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final BufferedImage image;
	public NativeImage(int width, int height) { image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); }
	public void setPixel(int x, int y, int argb) { image.setRGB(x, y, argb); }

	public void writeToFile(Path file) throws IOException {
		if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("No PNG writer");
	}

	/** The real image frees native memory here; this one lives on the Java heap. */
	@Override public void close() {}
}
