// Stand-in for Fabric's ClientModInitializer (not the real loader): the "client" entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
