/*
 * What common code needs from the game client. VeldaNexClient sets itself as VeldaNex.clientHooks when
 * the client starts; on a dedicated server the field stays null.
 */
package com.veldanex;

import java.util.concurrent.CompletableFuture;

public interface ClientHooks {
	/** The bridge was turned on (true) or off (false). */
	void onBridgeToggled(boolean enabled);

	/** A PNG of the player's view, at most maxWidth pixels wide, optionally without the HUD. */
	CompletableFuture<byte[]> screenshot(boolean hideHud, int maxWidth);
}
