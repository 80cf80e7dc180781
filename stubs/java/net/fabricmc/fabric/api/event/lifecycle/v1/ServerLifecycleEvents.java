// Stand-in for Fabric's ServerLifecycleEvents (not the real API): only SERVER_STOPPING.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
	private ServerLifecycleEvents() {}
	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(ls -> s -> ls.forEach(l -> l.onServerStopping(s)));

	@FunctionalInterface
	public interface ServerStopping { void onServerStopping(MinecraftServer server); }
}
