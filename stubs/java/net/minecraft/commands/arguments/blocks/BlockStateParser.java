// Stand-in for Minecraft's BlockStateParser (not the real game): "id" or "ns:id" with an optional "[key=value,...]".
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockStateParser {
	private BlockStateParser() {}
	/**
	 * Holds only the resulting state; Minecraft's BlockResult also carries the parsed property map
	 * and any block entity NBT.
	 */
	public record BlockResult(BlockState blockState) {}

	public static BlockResult parseForBlock(HolderLookup<Block> blocks, String input, boolean allowNbt) throws CommandSyntaxException {
		StringReader r = new StringReader(input);
		while (r.canRead() && (Character.isLowerCase(r.peek()) || Character.isDigit(r.peek()) || "_-.:/".indexOf(r.peek()) >= 0)) r.skip();
		if (r.getCursor() == 0) throw new CommandSyntaxException("Invalid block id '" + input + "'");
		Identifier id = Identifier.parse(input.substring(0, r.getCursor()));
		BlockState state = blocks.get(id).orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'")).defaultBlockState();
		if (r.canRead() && r.peek() == '[') {
			r.skip();
			Set<String> seen = new HashSet<>();
			for (r.skipWhitespace(); r.canRead() && r.peek() != ']'; r.skipWhitespace()) {
				String key = token(r);
				Property<?> p = state.getProperties().stream().filter(q -> q.getName().equals(key)).findFirst()
					.orElseThrow(() -> new CommandSyntaxException("Block " + id + " does not have property '" + key + "'"));
				if (!seen.add(key)) throw new CommandSyntaxException("Property '" + key + "' can only be set once for block " + id);
				r.skipWhitespace();
				if (!r.canRead() || r.peek() != '=') throw new CommandSyntaxException("Expected value for property '" + key + "' on block " + id);
				r.skip();
				r.skipWhitespace();
				state = set(state, p, token(r), id);
				r.skipWhitespace();
				if (r.canRead() && r.peek() == ',') r.skip();
				else if (!r.canRead() || r.peek() != ']') break;
			}
			if (!r.canRead() || r.peek() != ']') throw new CommandSyntaxException("Expected closing ] for block state properties of " + id);
			r.skip();
		}
		if (r.canRead()) {
			// Braced data throws here even when allowNbt is true, whereas Minecraft's parser reads
			// it as block entity NBT when that is allowed.
			throw new CommandSyntaxException(r.peek() == '{'
				? "Block entity data " + r.getRemaining() + (allowNbt ? " is not supported by the stand-in" : " is not allowed here")
				: "Unexpected trailing data '" + r.getRemaining() + "' after block " + id);
		}
		return new BlockResult(state);
	}

	private static String token(StringReader r) {
		int start = r.getCursor();
		while (r.canRead() && "=,] ".indexOf(r.peek()) < 0) r.skip();
		return r.getString().substring(start, r.getCursor());
	}

	private static <T extends Comparable<T>> BlockState set(BlockState s, Property<T> p, String value, Identifier id) throws CommandSyntaxException {
		T v = p.getValue(value).orElseThrow(() -> new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for " + p.getName() + " property"));
		return s.setValue(p, v);
	}
}
