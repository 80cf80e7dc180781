// Stand-in for Minecraft's Commands (not the real game): the dispatcher, and vanilla time, weather and summon.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class Commands {
	public static final int LEVEL_GAMEMASTERS = 2;
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public Commands() {
		// Only time set exists here; Minecraft's time also has add and query, and its set value
		// accepts units such as 1d, which this integer argument rejects.
		var time = literal("set");
		String[] names = {"day", "noon", "night", "midnight"};
		int[] ticks = {1000, 6000, 13000, 18000};
		for (int i = 0; i < names.length; i++) {
			int t = ticks[i];
			time.then(literal(names[i]).executes(c -> setTime(c, t)));
		}
		dispatcher.register(literal("time").requires(hasPermission(LEVEL_GAMEMASTERS)).then(time
			.then(argument("time", IntegerArgumentType.integer()).executes(c -> setTime(c, IntegerArgumentType.getInteger(c, "time"))))));
		// Minecraft also takes an optional duration after clear, rain and thunder; these literals
		// take none here.
		dispatcher.register(literal("weather").requires(hasPermission(LEVEL_GAMEMASTERS))
			.then(literal("clear").executes(c -> weather(c, false, false, "clear weather")))
			.then(literal("rain").executes(c -> weather(c, true, false, "rain")))
			.then(literal("thunder").executes(c -> weather(c, true, true, "rain and thunder"))));
		// A coordinate: a number, "~" or "~offset".
		ArgumentType<String> coord = r -> {
			int start = r.getCursor();
			String w = r.readUnquotedString();
			// Only numbers, "~" and "~offset" pass; Minecraft's position also takes local "^"
			// coordinates, which fail here.
			if (!w.matches("~?(-?(\\d+\\.?\\d*|\\.\\d+))?") || w.isEmpty()) {
				r.setCursor(start);
				throw new CommandSyntaxException("Expected a coordinate but found '" + w + "'");
			}
			return w;
		};
		// Minecraft's summon also takes an optional NBT argument after the position.
		dispatcher.register(literal("summon").requires(hasPermission(LEVEL_GAMEMASTERS))
			.then(argument("entity", StringArgumentType.word()).executes(c -> summon(c, false))
				.then(argument("x", coord).then(argument("y", coord).then(argument("z", coord).executes(c -> summon(c, true)))))));
	}

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
	public static Predicate<CommandSourceStack> hasPermission(int level) { return s -> s.permissions().hasPermission(level); }
	public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

	/** Runs a command line (one leading '/' is dropped); errors go to the source in red. */
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		String cmd = command.startsWith("/") ? command.substring(1) : command;
		try {
			source.callback.onResult(true, dispatcher.execute(cmd, source));
		} catch (CommandSyntaxException e) {
			source.sendFailure(Component.literal(e.getMessage()));
			source.callback.onResult(false, 0);
		} catch (RuntimeException e) {
			e.printStackTrace();
			source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
			source.callback.onResult(false, 0);
		}
	}

	private static int setTime(CommandContext<CommandSourceStack> c, int time) throws CommandSyntaxException {
		if (time < 0) throw new CommandSyntaxException("Tick count must not be less than 0, found " + time);
		// Minecraft sets the time in every loaded level; this sets only the source's level.
		c.getSource().getLevel().setDayTime(time);
		c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
		return time % 24000;
	}

	private static int weather(CommandContext<CommandSourceStack> c, boolean rain, boolean thunder, String text) {
		c.getSource().getLevel().setWeather(rain, thunder);
		c.getSource().sendSuccess(() -> Component.literal("Changing to " + text), true);
		return 1;
	}

	private static int summon(CommandContext<CommandSourceStack> c, boolean at) throws CommandSyntaxException {
		CommandSourceStack s = c.getSource();
		String id = StringArgumentType.getString(c, "entity");
		EntityType type = BuiltInRegistries.ENTITY_TYPE.get(Identifier.parse(id))
			.orElseThrow(() -> new CommandSyntaxException("Unknown entity type '" + Identifier.parse(id) + "'"));
		if (type == EntityType.PLAYER) throw new CommandSyntaxException("Unable to summon entity: players cannot be summoned");
		Vec3 p = s.getPosition();
		Entity e = type.create(s.getLevel(), at ? coord(c, "x", p.x, true) : p.x, at ? coord(c, "y", p.y, false) : p.y, at ? coord(c, "z", p.z, true) : p.z);
		s.getLevel().addFreshEntity(e);
		s.sendSuccess(() -> Component.literal("Summoned new ").append(e.getName()), true);
		return 1;
	}

	/** "~" and "~n" are relative to the source; a whole number x or z means the block's centre. */
	private static double coord(CommandContext<CommandSourceStack> c, String name, double base, boolean center) {
		String w = StringArgumentType.getString(c, name);
		if (w.startsWith("~")) return base + (w.length() > 1 ? Double.parseDouble(w.substring(1)) : 0);
		return Double.parseDouble(w) + (center && !w.contains(".") ? 0.5 : 0);
	}

	public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
