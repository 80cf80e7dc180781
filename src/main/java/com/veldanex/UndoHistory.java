/*
 * The agent's build actions, newest last. Each action is a Recorder that placed blocks and kept the
 * first old state of every position it changed, so undo can put them back.
 */
package com.veldanex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class UndoHistory {
	/** Undo takes at most 100 steps, so older actions are dropped. */
	private static final int MAX_ACTIONS = 100;

	private record Action(String label, Recorder recorder) { }

	private final Deque<Action> actions = new ArrayDeque<>();

	public synchronized int size() {
		return actions.size();
	}

	/** An action that changed nothing is not kept, so undo never spends a step on it. */
	public synchronized void push(String label, Recorder recorder) {
		if (recorder.changed() == 0) {
			return;
		}
		actions.push(new Action(label, recorder));
		while (actions.size() > MAX_ACTIONS) {
			actions.removeLast();
		}
	}

	/** Reverts up to steps actions, newest first, and says what was undone. */
	public synchronized String undo(MinecraftServer server, int steps) {
		List<String> labels = new ArrayList<>();
		int restored = 0;
		while (labels.size() < steps && !actions.isEmpty()) {
			Action action = actions.pop();
			restored += action.recorder.restore();
			labels.add(action.label);
		}
		if (labels.isEmpty()) {
			return "Nothing to undo.";
		}
		return "Undid " + String.join(", ", labels) + ": restored " + restored + " blocks. "
			+ actions.size() + " action(s) left to undo.";
	}

	/** Places blocks for one action and remembers what was there before. */
	public static final class Recorder {
		private final ServerLevel level;
		private final Map<BlockPos, BlockState> before = new LinkedHashMap<>();
		private boolean finished;

		public Recorder(ServerLevel level) {
			this.level = level;
		}

		/** Returns false, changing nothing, when the block already is that state. */
		public boolean set(BlockPos pos, BlockState state) {
			if (finished) {
				throw new IllegalStateException("This action is already finished.");
			}
			BlockState old = level.getBlockState(pos);
			if (old.equals(state) || !level.setBlock(pos, state, Block.UPDATE_ALL)) {
				return false;
			}
			before.putIfAbsent(pos, old);
			return true;
		}

		/** Ends the action; it can then be pushed and undone. */
		public void finish() {
			finished = true;
		}

		/** How many positions this action changed. */
		public int changed() {
			return before.size();
		}

		private int restore() {
			List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(before.entrySet());
			for (int i = entries.size() - 1; i >= 0; i--) {
				level.setBlock(entries.get(i).getKey(), entries.get(i).getValue(), Block.UPDATE_ALL);
			}
			return entries.size();
		}
	}
}
