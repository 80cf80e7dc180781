// Stand-in for Minecraft's ServerLevel (not the real game): a flat in-memory world, its entities, time and weather.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public class ServerLevel {
	private static final BlockState AIR = Blocks.AIR.defaultBlockState(), BEDROCK = Blocks.BEDROCK.defaultBlockState(),
		DIRT = Blocks.DIRT.defaultBlockState(), GRASS = Blocks.GRASS_BLOCK.defaultBlockState();
	private static final ResourceKey<ServerLevel> OVERWORLD = new ResourceKey<>(Identifier.withDefaultNamespace("overworld"));
	private static final RegistryAccess REGISTRIES = new RegistryAccess();

	private final MinecraftServer server;
	/** Blocks that differ from the generated ground. */
	private final Map<BlockPos, BlockState> changed = new ConcurrentHashMap<>();
	private final List<Entity> entities = new CopyOnWriteArrayList<>();
	private volatile long dayTime;
	private volatile boolean raining, thundering;

	public ServerLevel(MinecraftServer server) { this.server = server; }
	public MinecraftServer getServer() { return server; }
	public ResourceKey<ServerLevel> dimension() { return OVERWORLD; }
	public RegistryAccess registryAccess() { return REGISTRIES; }
	public int getMinY() { return -64; }
	public int getMaxY() { return 319; }
	public boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
	public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

	/** Flat ground: bedrock at the bottom, dirt up to 62, grass at 63, air above. */
	private BlockState ground(int y) { return y == getMinY() ? BEDROCK : y < 63 ? DIRT : y == 63 ? GRASS : AIR; }

	public BlockState getBlockState(BlockPos pos) {
		// Gives plain air outside the build height, where Minecraft gives void air.
		if (isOutsideBuildHeight(pos)) return AIR;
		BlockState s = changed.get(pos);
		return s != null ? s : ground(pos.getY());
	}

	/** False when the position is outside the build height or already holds that state. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		// The flags are ignored, so no neighbour updates or client syncing happen, unlike
		// Minecraft, where the flags choose those.
		if (isOutsideBuildHeight(pos) || getBlockState(pos) == state) return false;
		BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
		if (state == ground(pos.getY())) changed.remove(key);
		else changed.put(key, state);
		return true;
	}

	/** One above the highest non-air block of the column (the bottom when it is all air). */
	public int getHeight(Heightmap.Types type, int x, int z) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int y = getMaxY(); y >= getMinY(); y--) {
			if (!getBlockState(p.set(x, y, z)).isAir()) return y + 1;
		}
		return getMinY();
	}

	public long getOverworldClockTime() { return dayTime; }
	public void setDayTime(long time) { dayTime = time; }
	public boolean isRaining() { return raining; }
	public boolean isThundering() { return thundering; }
	public void setWeather(boolean raining, boolean thundering) { this.raining = raining; this.thundering = thundering; }

	public boolean addFreshEntity(Entity e) { return entities.add(e); }

	public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
		// Tests only each entity's position against the box, whereas Minecraft tests whether the
		// entity's bounding box intersects it.
		return entities.stream().filter(e -> e != except && box.contains(e.position()) && filter.test(e)).toList();
	}
}
