// Stand-in for Minecraft's Screenshot (not the real game): plain pixels (sky over ground, a hotbar strip while
// the HUD shows) at the target's size divided by the factor. It is not a renderer.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;

public final class Screenshot {
	private Screenshot() {}

	public static void takeScreenshot(RenderTarget target, int factor, Consumer<NativeImage> consumer) {
		int w = target.width / factor, h = target.height / factor;
		boolean hud = !Minecraft.getInstance().gui.hud.isHidden();
		NativeImage image = new NativeImage(w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = y < h / 2 ? 0xFF000000 | (120 + 80 * y / h) << 16 | (170 + 60 * y / h) << 8 | 255 // sky
					: 0xFF000000 | (60 - 30 * y / h) << 16 | (150 - 60 * y / h) << 8 | 40;                 // grass
				if (hud && y > h - h / 12 && Math.abs(x - w / 2) < w / 5) c = 0xFF808080;               // hotbar
				image.setPixel(x, y, c);
			}
		}
		consumer.accept(image);
	}
}
