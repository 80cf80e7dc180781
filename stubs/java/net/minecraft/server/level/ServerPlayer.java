// Stand-in for Minecraft's ServerPlayer (not the real game): a creative player with a real ray-cast over the blocks.
package net.minecraft.server.level;

import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends LivingEntity implements CommandSource {
	/** The face a ray enters through when stepping +/- along x, y, z. */
	private static final Direction[][] FACES = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
	private final String name;
	private final LevelBasedPermissionSet permissions;
	private final FoodData foodData = new FoodData();
	private final Abilities abilities = new Abilities();
	private final ItemStack mainHand = new ItemStack(Items.DIAMOND_PICKAXE, 1);
	private final GameType gameMode = GameType.CREATIVE;

	public ServerPlayer(ServerLevel level, String name, boolean operator, Vec3 pos) {
		super(EntityType.PLAYER, level, pos.x, pos.y, pos.z);
		this.name = name;
		permissions = operator ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
		abilities.mayfly = gameMode == GameType.CREATIVE;
	}

	@Override public Component getName() { return Component.literal(name); }
	public LevelBasedPermissionSet permissions() { return permissions; }
	public FoodData getFoodData() { return foodData; }
	public ItemStack getMainHandItem() { return mainHand; }
	public GameType gameMode() { return gameMode; }
	public Abilities getAbilities() { return abilities; }
	/** The real game sends the abilities to the client; the stand-in has no connection. */
	public void onUpdateAbilities() {}
	/**
	 * Fixed at the standing value, while a Minecraft player's eye height drops when crouching or
	 * swimming.
	 */
	public float getEyeHeight() { return 1.62F; }

	/** Stays in its one level; the relative set makes those values offsets from the current ones. */
	public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> rel, float yaw, float pitch, boolean resetCamera) {
		this.x = rel.contains(Relative.X) ? this.x + x : x;
		this.y = rel.contains(Relative.Y) ? this.y + y : y;
		this.z = rel.contains(Relative.Z) ? this.z + z : z;
		yRot = rel.contains(Relative.Y_ROT) ? yRot + yaw : yaw;
		xRot = Mth.clamp(rel.contains(Relative.X_ROT) ? xRot + pitch : pitch, -90.0F, 90.0F);
		return true;
	}

	/** Walks the blocks along the view ray from the eye (a voxel traversal); water only counts with fluids. */
	public HitResult pick(double distance, float partialTick, boolean fluids) {
		double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
		double[] o = {x, y + getEyeHeight(), z};
		double[] d = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
		int[] b = new int[3], step = new int[3];
		double[] tMax = new double[3], tDelta = new double[3];
		int axis = 0;
		for (int i = 0; i < 3; i++) {
			b[i] = Mth.floor(o[i]);
			step[i] = d[i] > 0 ? 1 : -1;
			tDelta[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[i]);
			tMax[i] = d[i] == 0 ? Double.POSITIVE_INFINITY : (d[i] > 0 ? b[i] + 1 - o[i] : o[i] - b[i]) * tDelta[i];
			if (Math.abs(d[i]) > Math.abs(d[axis])) axis = i;
		}
		for (double t = 0; t <= distance; ) {
			BlockPos pos = new BlockPos(b[0], b[1], b[2]);
			BlockState s = level.getBlockState(pos);
			// Every non-air block counts as a full cube, and only water is skipped when fluids is
			// false, whereas Minecraft clips against each block's outline shape and skips every
			// fluid.
			if (!s.isAir() && (fluids || !s.is(Blocks.WATER))) return new BlockHitResult(FACES[axis][step[axis] > 0 ? 0 : 1], pos, false);
			axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
			t = tMax[axis];
			b[axis] += step[axis];
			tMax[axis] += tDelta[axis];
		}
		return new BlockHitResult(getDirection(), BlockPos.containing(o[0] + d[0] * distance, o[1] + d[1] * distance, o[2] + d[2] * distance), true);
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, position(), level, permissions, level.getServer(), this, (ok, result) -> {});
	}

	@Override public void sendSystemMessage(Component message) { level.getServer().logLine("[to " + name + "] " + message.getString()); }
}
