// Stand-in for Minecraft's BlockHitResult (not the real game): the block and face a ray hit, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
	private final Direction direction;
	private final BlockPos pos;
	private final boolean miss;
	public BlockHitResult(Direction direction, BlockPos pos, boolean miss) { this.direction = direction; this.pos = pos; this.miss = miss; }
	@Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
	public BlockPos getBlockPos() { return pos; }
	public Direction getDirection() { return direction; }
}
