// Stand-in for Fabric's FabricLoader (not the real loader): only the config directory (./config, made on demand).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private FabricLoader() {}
	public static FabricLoader getInstance() { return INSTANCE; }

	public Path getConfigDir() {
		Path dir = Path.of("config").toAbsolutePath();
		try {
			return Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
