/*
 * Client hooks that common code reaches through VeldaNex.clientHooks, which is set when the
 * client initializes. Toggling the bridge saves and overrides the pause-on-lost-focus option.
 * Screenshots are taken on the client thread, optionally with the HUD hidden for a few frames.
 * They are encoded to PNG bytes and delivered through a CompletableFuture that completes on
 * success and completes exceptionally on failure.
 */
package com.veldanex.client;

import com.veldanex.VeldaNex;
import com.veldanex.ClientHooks;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Client-side half of Agent Bridge.
 *
 * Takes screenshots of the main render target (optionally with the HUD
 * hidden) and returns them as PNG bytes.
 *
 * While the bridge is enabled, "pauseOnLostFocus" is switched off so the game
 * keeps running when the window loses focus; the player's setting is restored
 * when the bridge is disabled.
 */
public class VeldaNexClient implements ClientModInitializer, ClientHooks {
	/** The player's focus setting before we took over; null while the bridge is off. */
	private Boolean savedPauseOnLostFocus;

	@Override
	public void onInitializeClient() {
		VeldaNex.clientHooks = this;
	}

	@Override
	public void onBridgeToggled(boolean enabled) {
		Minecraft mc = Minecraft.getInstance();
		// Options are read and written on the client thread only.
		mc.execute(() -> {
			if (enabled) {
				// Only the first enable saves the setting, so a second enable does not overwrite
				// the player's value with the false set below.
				if (savedPauseOnLostFocus == null) {
					savedPauseOnLostFocus = mc.options.pauseOnLostFocus;
				}
				mc.options.pauseOnLostFocus = false;
			} else if (savedPauseOnLostFocus != null) {
				// A disable with nothing saved leaves the option alone. Clearing the saved value
				// lets the next enable capture it afresh.
				mc.options.pauseOnLostFocus = savedPauseOnLostFocus;
				savedPauseOnLostFocus = null;
			}
		});
	}

	@Override
	public CompletableFuture<byte[]> screenshot(boolean hideHud, int maxWidth) {
		Minecraft mc = Minecraft.getInstance();
		CompletableFuture<byte[]> result = new CompletableFuture<>();
		mc.execute(() -> {
			// The HUD is hidden only if it was showing, and toggled records that, so only a HUD
			// hidden here is shown again afterwards.
			boolean toggled = hideHud && !mc.gui.hud.isHidden();
			if (toggled) {
				mc.gui.hud.toggle();
			}
			// Defer twice so the HUD's absence is drawn into the target before
			// it is read.
			mc.execute(() -> mc.execute(() -> {
				try {
					capture(mc, maxWidth, result);
				} catch (Throwable t) {
					result.completeExceptionally(t);
				} finally {
					// The isHidden check avoids hiding the HUD again if something showed it in the
					// meantime.
					if (toggled && mc.gui.hud.isHidden()) {
						mc.gui.hud.toggle();
					}
				}
			}));
		});
		return result;
	}

	private static void capture(Minecraft mc, int maxWidth, CompletableFuture<byte[]> result) {
		RenderTarget target = mc.gameRenderer.mainRenderTarget();
		// Screenshot has no max-width parameter: scale by the smallest integer
		// factor (dividing both width and height, up to 8) that brings the width
		// under the requested limit.
		int factor = 1;
		// Example: a 1920x1080 target with maxWidth 800 tries 1 (width 1920) and 2 (width 960),
		// then 3 divides both sizes and gives 640, so factor is 3. If no factor up to 8 fits, the
		// largest one that divides both sizes is kept.
		for (int f = 1; f <= 8; f++) {
			if (target.width % f == 0 && target.height % f == 0) {
				factor = f;
				if (target.width / f <= maxWidth) {
					break;
				}
			}
		}
		Screenshot.takeScreenshot(target, factor, image -> {
			// The consumer closes the image.
			try (image) {
				// The image is written to a temporary file and read back as bytes; the file is
				// deleted even when writing or reading fails.
				Path tmp = Files.createTempFile("agent-bridge-", ".png");
				try {
					image.writeToFile(tmp);
					result.complete(Files.readAllBytes(tmp));
				} finally {
					Files.deleteIfExists(tmp);
				}
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
	}
}
