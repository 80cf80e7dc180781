// Stand-in for Minecraft's client (not the real game): a "Render thread" executor, options, HUD and main render target.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Minecraft {
	private static Minecraft instance;
	public final Options options = new Options();
	public final Gui gui = new Gui();
	public final GameRenderer gameRenderer = new GameRenderer();
	private volatile Thread renderThread;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Render thread");
		t.setDaemon(true);
		return renderThread = t;
	});

	/** Created by the host when it runs as a client; there is none on a dedicated server. */
	public Minecraft() { instance = this; }
	public static Minecraft getInstance() { return instance; }

	/** Runs at once on the render thread, else queues for it. */
	public void execute(Runnable task) {
		if (Thread.currentThread() == renderThread) task.run();
		else executor.execute(task);
	}

	public static final class Options { public boolean pauseOnLostFocus = true; }
	public static final class Gui { public final Hud hud = new Hud(); }

	public static final class Hud {
		private volatile boolean hidden;
		public boolean isHidden() { return hidden; }
		public void toggle() { hidden = !hidden; }
	}

	public static final class GameRenderer {
		private final RenderTarget target = new RenderTarget(1920, 1080);
		public RenderTarget mainRenderTarget() { return target; }
	}
}
