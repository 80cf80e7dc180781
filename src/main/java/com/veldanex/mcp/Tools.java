/*
 * Registers named tools in an insertion-ordered map, each pairing a JSON input schema and hint
 * flags with a handler that turns JSON arguments into an MCP-style content result. list() renders
 * that map as tool descriptors. call() finds a tool by name and runs its handler either directly
 * or on the server thread through submit with a 60-second wait, turning every failure into an
 * error result rather than an exception. The three block-writing tools send each change through an
 * UndoHistory.Recorder, which is finished, pushed onto the shared undo history and reported as
 * activity. Scan output and build input share one grid layout: one layer per y, rows by z,
 * characters by x.
 */
package com.veldanex.mcp;

import com.veldanex.VeldaNex;
import com.veldanex.Bridge;
import com.veldanex.BridgeConfig;
import com.veldanex.ClientHooks;
import com.veldanex.UndoHistory;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The MCP tools exposed to the agent. Most of them run on the server thread through
 * {@link MinecraftServer#submit}; only the screenshot tool runs on the calling thread
 * and hands its own rendering task to the game.
 */
public final class Tools {
    /** Usage instructions for the model, describing this world and how the tools work. */
    public static final String INSTRUCTIONS = """
        You are controlling a live Minecraft (Java Edition 26.3) world through the Agent Bridge mod. The player is watching.
        Coordinates: +x is east, -x west, +z south, -z north, +y up. Blocks use ids like "stone", "oak_planks",
        or with states like "oak_stairs[facing=east,half=bottom]" (the same syntax as /setblock).
        Workflow: call get_status first to find the player, then look at the area with get_surface or scan_area
        before building, so builds sit on the ground and do not cut into terrain by accident.
        For anything bigger than a few blocks use build_structure (one call, layer by layer) or fill (boxes).
        Every build tool can be reverted with undo. Use screenshot to check how a build looks, after moving the player
        with move_player (look_at) to get a good view. run_command can run any game-master command (/time, /summon, /give ...).
        Keep the player informed with say for long builds.
        """;

    // One palette character per distinct block, used by scan_area and get_surface.
    // '.', ' ' and '_' are taken by the layer syntax.
    private static final String PALETTE_CHARS =
        "#abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@$%&*+=?!~^<>/|;:',-()[]{}";

    /**
     * The server is used to hop onto its thread, reach the command dispatcher and player list,
     * look up the player and report activity.
     */
    private final MinecraftServer server;

    /**
     * Tool bodies may throw checked exceptions; call() catches everything a handler throws and
     * turns it into an error result.
     */
    private interface Handler {
        JsonObject run(JsonObject arguments) throws Exception;
    }

    /**
     * serverThread decides whether call() runs the handler through server.submit or on the calling
     * thread. readOnly feeds both the readOnlyHint and destructiveHint annotations in list().
     */
    private record Tool(String name, String title, String description,
                        JsonObject schema, boolean serverThread, boolean readOnly, Handler handler) { }

    /**
     * LinkedHashMap keeps registration order, so list() reports tools in the order the constructor
     * adds them. A repeated name would replace the earlier entry.
     */
    private final Map<String, Tool> tools = new LinkedHashMap<>();

    /**
     * The scan limit quoted in the scan_area description is read once here, so the text shows
     * whatever the config held when this constructor ran.
     */
    public Tools(MinecraftServer server) {
        this.server = server;

        // Takes no arguments: schema() yields an object schema with empty properties and no
        // required list, and the handler ignores args.
        add("get_status", "Get player and world status",
            "Where the player is and what they are looking at, plus game mode, health, held item, time, "
                + "weather, dimension and world height limits. Call this first.",
            schema(), true, true, args -> getStatus());

        // All six corner coordinates are required; Box.of sorts them, so either corner may be the
        // larger one.
        add("scan_area", "Scan blocks in a box",
            "Reads every block in a box and returns it as a palette plus one text grid per y layer (bottom to top). "
                + "In each layer, rows go north to south (z increasing) and characters go west to east (x increasing). "
                + "'.' is air. The output uses the same format build_structure takes. Max volume " + BridgeConfig.INSTANCE.maxScanVolume + " blocks.",
            schema(box(), "x1", "y1", "z1", "x2", "y2", "z2"), true, true, this::scanArea);

        // Every argument is optional; x and z default to the player's block column and radius is
        // clamped to 1..48 in getSurface.
        add("get_surface", "Get terrain heights",
            "Top-down map around a point: the y of the highest non-air block and which block it is, for every "
                + "column. Use it to find the ground before building. Radius up to 48.",
            schema(props(
                "x", integer("Center x (default: player x)"),
                "z", integer("Center z (default: player z)"),
                "radius", integer("How far out to look, 1-48 (default 16)"))), true, true, this::getSurface);

        add("get_entities", "List nearby entities",
            "Mobs, animals, items and other players near the player, with their type, position and health.",
            schema(props("radius", integer("Search radius, up to 128 (default 32)"))), true, true, this::getEntities);

        // Only "blocks" is required at the top level; each entry's own required keys come from
        // blockEntry().
        add("set_blocks", "Place individual blocks",
            "Places a list of blocks at exact coordinates. Each entry is {\"x\":0,\"y\":64,\"z\":0,\"block\":\"stone\"}. "
                + "Use \"air\" to remove a block. Good for details; use build_structure or fill for big jobs.",
            schema(props("blocks", arrayOf(blockEntry(), "Blocks to place")), "blocks"), true, false, this::setBlocks);

        // Corners and block are required; mode and only_replace are optional and are checked
        // inside fill.
        add("fill", "Fill a box",
            "Fills the box between two corners with one block, like /fill but with no size limit beyond the bridge limit. "
                + "mode: replace (default, everything), keep (only air), hollow (walls/floor/roof, inside cleared to air), "
                + "outline (walls/floor/roof only, inside untouched). only_replace limits it to one existing block type, "
                + "e.g. \"grass_block\". Use block \"air\" to clear an area.",
            schema(fillProps(), "x1", "y1", "z1", "x2", "y2", "z2", "block"), true, false, this::fill);

        // origin, palette and layers are all required; requireObject and requireArray also accept
        // them sent as JSON text inside a string.
        add("build_structure", "Build from layers",
            "Builds a structure from a palette and text layers. layers[0] is at origin.y, layers[1] at origin.y+1, "
                + "and so on. Each layer is a list of rows: row 0 is at origin.z, row 1 at origin.z+1 (southward). "
                + "Character 0 of a row is at origin.x, character 1 at origin.x+1 (eastward). Each palette key is one "
                + "character mapped to a block, e.g. {\"#\":\"cobblestone\",\"s\":\"oak_stairs[facing=north]\"}. "
                + "'.' or ' ' leaves the existing block alone, '_' sets air.",
            schema(props(
                "origin", point("Corner with the lowest x, y and z"),
                "palette", objectOf("Single character -> block id"),
                "layers", arrayOfArrays("Layers bottom to top; each layer is a list of row strings")),
                "origin", "palette", "layers"), true, false, this::buildStructure);

        // The steps argument is clamped to 1..100 before the shared history is asked to revert.
        add("undo", "Undo builds",
            "Reverts the last agent build actions (set_blocks, fill, build_structure). Does not undo run_command.",
            schema(props("steps", integer("How many actions to undo (default 1)"))), true, false, this::undo);

        // Also gated by the allowCommands config flag at call time, not at registration, so the
        // tool is always listed.
        add("run_command", "Run a game command",
            "Runs a Minecraft command as the player, with game-master permission, and returns its output. "
                + "Examples: \"time set day\", \"weather clear\", \"summon minecraft:pig ~ ~ ~\", \"give @s diamond 5\". "
                + "The leading slash is optional. Blocks changed by commands cannot be undone with undo.",
            schema(props("command", string("The command")), "command"), true, false, this::runCommand);

        // Marked not read-only, but list() excludes it from destructiveHint by name because it
        // changes no blocks.
        add("move_player", "Move or turn the player",
            "Teleports the player and/or turns their camera. All fields are optional. "
                + "look_at turns the camera to face a point, which is handy before taking a screenshot. "
                + "In creative the player starts flying, so they stay at the height you choose. "
                + "To show off a build, stand back far enough that all of it fits in view (about 1.5x its largest size) "
                + "and look_at its middle.",
            schema(props(
                "x", number("Target x"), "y", number("Target y"), "z", number("Target z"),
                "yaw", number("Horizontal angle: 0 south, 90 west, 180 north, -90 east"),
                "pitch", number("Vertical angle: -90 straight up, 0 level, 90 straight down"),
                "look_at", point("Point to face"))), true, false, this::movePlayer);

        // Same as move_player: not read-only, yet excluded from destructiveHint by name.
        add("say", "Message the player",
            "Shows a chat message to everyone in the game, labelled with your name.",
            schema(props("message", string("What to say")), "message"), true, false, this::say);

        // serverThread is false, so call() runs this on the caller's thread; the handler waits on
        // the client render itself and only posts the activity note to the server.
        add("screenshot", "See the game screen",
            "Takes a screenshot of the player's view so you can see your build. "
                + "Only works when the mod runs in the game client (single-player or LAN host).",
            schema(props(
                "hide_hud", bool("Hide the hotbar and crosshair (default true)"),
                "max_width", integer("Shrink the image to at most this many pixels wide (default 1280)"))),
            false, true, this::screenshot);
    }

    // --- MCP protocol surface ---

    public JsonObject list() {
        // Each descriptor repeats the title inside annotations alongside the hint flags.
        JsonArray arr = new JsonArray();
        for (Tool t : tools.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", t.name);
            o.addProperty("title", t.title);
            o.addProperty("description", t.description);
            o.add("inputSchema", t.schema);
            JsonObject ann = new JsonObject();
            ann.addProperty("title", t.title);
            ann.addProperty("readOnlyHint", t.readOnly);
            // For example fill gives true, get_status gives false (read-only), and say gives false
            // (excluded by name).
            ann.addProperty("destructiveHint", !t.readOnly
                && !t.name.equals("say") && !t.name.equals("move_player")); // say and move_player change no blocks
            // Every tool reports openWorldHint false.
            ann.addProperty("openWorldHint", false);
            o.add("annotations", ann);
            arr.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("tools", arr);
        return result;
    }

    /**
     * An unknown or missing name becomes a JSON-RPC error with code -32602 (invalid params)
     * instead of a tool result; every other failure below becomes an error result.
     */
    public JsonObject call(JsonObject params) {
        String name = params.has("name") ? params.get("name").getAsString() : "";
        Tool tool = tools.get(name);
        if (tool == null) throw new McpHttpServer.RpcException(-32602, "Unknown tool: " + name);
        // Missing or non-object arguments become an empty object, so handlers see absent keys
        // rather than null and report them as missing.
        JsonObject args = params.has("arguments") && params.get("arguments").isJsonObject()
            ? params.getAsJsonObject("arguments") : new JsonObject();

        CompletableFuture<JsonObject> task = null;
        try {
            // Off-thread handlers run right here; a ToolError they throw is caught by the outer
            // ToolError branch below.
            if (!tool.serverThread) return tool.handler.run(args);
            // Catching inside the task means the future normally completes with a result object,
            // so agent mistakes and unexpected failures both come back as error results;
            // unexpected ones are also logged with the stack trace.
            task = server.submit(() -> {
                try {
                    return tool.handler.run(args);
                } catch (ToolError te) {
                    return errorResult(te.getMessage()); // agent mistakes are results, not crashes
                } catch (Exception e) {
                    VeldaNex.LOGGER.warn("Tool {} failed", name, e);
                    return errorResult(name + " failed: " + e);
                }
            });
            return task.get(60, TimeUnit.SECONDS);
        } catch (ToolError te) {
            return errorResult(te.getMessage());
        } catch (TimeoutException e) {
            task.cancel(false); // a task still queued must not change the world after the agent was told it failed
            return errorResult("The game did not respond within 60 seconds. Is the world paused or still loading?");
        } catch (ExecutionException e) {
            // Reached only when the task fails outside the handler's own try block; the cause is
            // reported rather than the wrapper.
            return errorResult(name + " failed: " + e.getCause());
        } catch (Exception e) {
            return errorResult(name + " failed: " + e);
        }
    }

    /**
     * Builds the Tool record and stores it under its name, replacing any earlier tool with the
     * same name.
     */
    private void add(String name, String title, String description, JsonObject schema,
                     boolean serverThread, boolean readOnly, Handler handler) {
        tools.put(name, new Tool(name, title, description, schema, serverThread, readOnly, handler));
    }

    // --- get_status ---

    private JsonObject getStatus() {
        // Reads everything from the server-side player and level and returns one plain-text block,
        // one fact per line.
        ServerPlayer p = player();
        ServerLevel level = p.level();
        StringBuilder s = new StringBuilder();
        s.append("Player: ").append(p.getName().getString()).append('\n');
        s.append(String.format(Locale.ROOT, "Position: x=%.1f y=%.1f z=%.1f (block %d %d %d)%n",
            p.getX(), p.getY(), p.getZ(), p.getBlockX(), p.getBlockY(), p.getBlockZ()));
        s.append(String.format(Locale.ROOT, "Facing: %s (yaw %.0f, pitch %.0f)%n",
            p.getDirection().getName(), Mth.wrapDegrees(p.getYRot()), p.getXRot()));

        // Ray-casts 64 blocks along the view with partial tick 1.0; false means fluids are not
        // hit, so the ray passes through water.
        HitResult hit = p.pick(64.0, 1.0F, false);
        // A miss still comes back as a BlockHitResult, so the type check is what separates a real
        // block hit from empty space.
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos bp = bhr.getBlockPos();
            s.append("Looking at: ").append(describe(level.getBlockState(bp)))
                .append(" at ").append(bp.getX()).append(' ').append(bp.getY()).append(' ').append(bp.getZ())
                .append(" (").append(bhr.getDirection().getName()).append(" face)\n");
        } else {
            s.append("Looking at: nothing within 64 blocks\n");
        }
        // Uses the block under the player's block position; standing at y=64.0 looks at y=63.
        s.append("Standing on: ").append(describe(level.getBlockState(p.blockPosition().below()))).append('\n');
        s.append("Dimension: ").append(level.dimension().identifier()).append('\n');
        s.append("Game mode: ").append(p.gameMode().getSerializedName()).append('\n');
        s.append(String.format(Locale.ROOT, "Health: %.1f/%.1f, food: %d/20%n",
            p.getHealth(), p.getMaxHealth(), p.getFoodData().getFoodLevel()));
        ItemStack held = p.getMainHandItem();
        s.append("Holding: ").append(held.isEmpty() ? "nothing"
            : held.getCount() + "x " + BuiltInRegistries.ITEM.getKey(held.getItem())).append('\n');
        // The clock is reduced to one day: 30000 becomes 6000, which is "day". The labels cover
        // 0-11999 day, 12000-12999 sunset, 13000-22999 night and 23000-23999 sunrise.
        long time = level.getOverworldClockTime() % 24000L;
        s.append("Time of day: ").append(time).append(" (")
            .append(time < 12000 ? "day" : time < 13000 ? "sunset" : time < 23000 ? "night" : "sunrise").append(")\n");
        // Thunder is checked before rain so a thunderstorm is not reported as plain rain.
        s.append("Weather: ").append(level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear").append('\n');
        s.append("Build height: y=").append(level.getMinY()).append(" to y=").append(level.getMaxY()).append('\n');
        s.append("Undo history: ").append(Bridge.undo().size()).append(" action(s)\n");
        s.append("Limits: ").append(BridgeConfig.INSTANCE.maxBlocksPerCall).append(" blocks per call, scan up to ")
            .append(BridgeConfig.INSTANCE.maxScanVolume).append(" blocks");
        return textResult(s.toString());
    }

    // --- scan_area ---

    private JsonObject scanArea(JsonObject args) {
        // Scans the player's current level, so coordinates refer to whichever dimension the player
        // is in.
        ServerLevel level = player().level();
        Box b = Box.of(args);
        long volume = b.volume();
        // Scans are limited by maxScanVolume, not the per-call build limit used by checkVolume.
        if (volume > BridgeConfig.INSTANCE.maxScanVolume) {
            throw new ToolError("Box is " + volume + " blocks, the scan limit is "
                + BridgeConfig.INSTANCE.maxScanVolume + ". Scan a smaller area or several pieces.");
        }
        Palette palette = new Palette();
        // Reserving '.' puts air first in the legend; air never takes a palette slot because isAir
        // cells are written as '.' directly.
        palette.reserve('.', Blocks.AIR.defaultBlockState());

        StringBuilder layers = new StringBuilder();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int emptyLayers = 0;
        // Loop order y, then z rows, then x characters matches build_structure. Fed back in, the
        // grid leaves air cells untouched, because '.' means unchanged there while '_' sets air.
        for (int y = b.minY; y <= b.maxY; y++) {
            StringBuilder layer = new StringBuilder();
            boolean any = false;
            for (int z = b.minZ; z <= b.maxZ; z++) {
                for (int x = b.minX; x <= b.maxX; x++) {
                    BlockState st = level.getBlockState(pos.set(x, y, z));
                    // Any state whose isAir is true prints as '.', so distinct air variants all
                    // share that one symbol.
                    char c = st.isAir() ? '.' : palette.charFor(st);
                    if (c != '.') any = true;
                    layer.append(c);
                }
                layer.append('\n');
            }
            // A layer with no non-air block collapses to a single "all air" line, keeping tall
            // scans of open sky short.
            if (any) layers.append("y=").append(y).append(":\n").append(layer);
            else { layers.append("y=").append(y).append(": all air\n"); emptyLayers++; }
        }

        StringBuilder out = new StringBuilder();
        // Sizes are inclusive: a box from (0, 60, 5) to (2, 61, 5) reads 3 wide x 2 tall x 1 deep.
        out.append(String.format(Locale.ROOT, "Box from (%d, %d, %d) to (%d, %d, %d): %d wide (x) x %d tall (y) x %d deep (z).%n",
            b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ, b.sizeX(), b.sizeY(), b.sizeZ()));
        out.append("Rows go north to south (z = ").append(b.minZ).append(" first), characters west to east (x = ")
           .append(b.minX).append(" first).\n");
        // The legend is built after the loops, so it lists exactly the states met during this
        // scan.
        out.append("Palette:\n").append(palette.legend());
        out.append(layers);
        return textResult(out.toString());
    }

    // --- get_surface ---

    private JsonObject getSurface(JsonObject args) {
        // Samples a square of (2r+1)^2 columns centred on (cx, cz) and prints two grids in the
        // same row/column order: heights, then block symbols.
        ServerPlayer p = player();
        ServerLevel level = p.level();
        int cx = optInt(args, "x", p.getBlockX());
        int cz = optInt(args, "z", p.getBlockZ());
        // Out-of-range radii are clamped: 100 becomes 48, 0 becomes 1; r=16 gives a 33 x 33 grid
        // of 1089 columns.
        int r = Mth.clamp(optInt(args, "radius", 16), 1, 48);

        Palette palette = new Palette();
        StringBuilder heights = new StringBuilder();
        StringBuilder blocks = new StringBuilder();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minH = Integer.MAX_VALUE, maxH = Integer.MIN_VALUE;
        int[][] h = new int[2 * r + 1][2 * r + 1];
        for (int z = cz - r; z <= cz + r; z++) {
            for (int x = cx - r; x <= cx + r; x++) {
                // The WORLD_SURFACE heightmap gives the first free y above the top non-air block,
                // so subtracting 1 gives the top block's own y.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                // Subtracting the centre and adding r maps world cz-r..cz+r to array index 0..2r,
                // and the same for x.
                h[z - cz + r][x - cx + r] = top;
                minH = Math.min(minH, top);
                maxH = Math.max(maxH, top);
                BlockState st = level.getBlockState(pos.set(x, top, z));
                blocks.append(st.isAir() ? '.' : palette.charFor(st));
            }
            blocks.append('\n');
        }
        // Heights are printed in a second pass because the array is filled while the block grid is
        // built; rows print north to south like the block grid.
        for (int[] row : h) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0) heights.append(' ');
                heights.append(row[i]);
            }
            heights.append('\n');
        }
        // The overall min and max heights let the agent judge how flat the area is without reading
        // the whole grid.
        String out = String.format(Locale.ROOT,
            "Surface from x=%d..%d, z=%d..%d (centre %d, %d). Ground y ranges %d to %d.%n" +
            "Rows go north to south (z = %d first), columns west to east (x = %d first).%n%n" +
            "Top block y for each column:%n%s%nTop block type (palette below):%n%s%nPalette:%n%s",
            cx - r, cx + r, cz - r, cz + r, cx, cz, minH, maxH,
            cz - r, cx - r, heights, blocks, palette.legend());
        return textResult(out);
    }

    // --- get_entities ---

    private JsonObject getEntities(JsonObject args) {
        ServerPlayer p = player();
        // The radius is clamped to 1..128, then used as a double for the box size.
        double r = Mth.clamp(optInt(args, "radius", 32), 1, 128);
        // A zero-size box at the player grown by r is a cube, not a sphere: with r=32 an entity at
        // a corner can be about 55 blocks away.
        AABB box = new AABB(p.position(), p.position()).inflate(r);
        // The first argument is excluded from the results, so the querying player never lists
        // itself.
        List<Entity> list = new ArrayList<>(p.level().getEntities(p, box, e -> true));
        // Sorting by squared distance gives the same order as true distance without a square root
        // per comparison.
        list.sort((a, b) -> Double.compare(a.distanceToSqr(p), b.distanceToSqr(p)));
        StringBuilder s = new StringBuilder();
        s.append(list.size()).append(" entities within ").append((int) r).append(" blocks");
        // The header count covers every entity found, while only the 100 nearest are listed below.
        if (list.size() > 100) s.append(" (showing the 100 nearest)");
        s.append(":\n");
        for (Entity e : list.subList(0, Math.min(100, list.size()))) {
            s.append("- ").append(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath());
            // Names are shown only for custom-named entities and players; otherwise the type path
            // alone would repeat it.
            if (e.hasCustomName() || e instanceof ServerPlayer) s.append(" \"").append(e.getName().getString()).append('"');
            s.append(String.format(Locale.ROOT, " at %.1f %.1f %.1f (%.0f blocks away)",
                e.getX(), e.getY(), e.getZ(), Math.sqrt(e.distanceToSqr(p))));
            if (e instanceof LivingEntity le) s.append(String.format(Locale.ROOT, ", health %.0f/%.0f", le.getHealth(), le.getMaxHealth()));
            s.append('\n');
        }
        return textResult(s.toString());
    }

    // --- set_blocks ---

    private JsonObject setBlocks(JsonObject args) {
        // Works in the player's level; the whole batch shares one recorder, so one undo step
        // reverts it.
        ServerLevel level = player().level();
        JsonArray arr = requireArray(args, "blocks");
        // The limit counts entries, including any that will later fail, and rejects the whole call
        // before anything is placed.
        if (arr.size() > BridgeConfig.INSTANCE.maxBlocksPerCall) {
            throw new ToolError("Too many blocks (" + arr.size() + "), the limit is "
                + BridgeConfig.INSTANCE.maxBlocksPerCall + " per call.");
        }
        // One parser per call, so a block id repeated across entries is parsed once.
        BlockParser parser = new BlockParser(level);
        UndoHistory.Recorder rec = new UndoHistory.Recorder(level);
        List<String> problems = new ArrayList<>();
        int skipped = 0;
        // Each entry is handled on its own: a bad entry is noted and the loop continues, and only
        // the first 10 messages are kept to bound the reply.
        for (int i = 0; i < arr.size(); i++) {
            try {
                JsonObject e = arr.get(i).getAsJsonObject();
                BlockPos pos = new BlockPos(reqInt(e, "x"), reqInt(e, "y"), reqInt(e, "z"));
                // Checked before parsing the block, so an entry with a bad y reports only the
                // height problem.
                if (level.isOutsideBuildHeight(pos)) throw new ToolError("y=" + pos.getY() + " is outside the build height");
                BlockState state = parser.parse(reqString(e, "block"));
                // A false return is counted as skipped; the summary reports these as already being
                // that block.
                if (!rec.set(pos, state)) skipped++;
            } catch (ToolError | IllegalStateException | ClassCastException e) {
                if (problems.size() < 10) problems.add("#" + i + ": " + e.getMessage());
            }
        }
        // The recorder is finished before it goes onto the shared history under a label with the
        // change count.
        rec.finish();
        Bridge.undo().push("set_blocks (" + rec.changed() + ")", rec);
        Bridge.activity(server, "placed " + rec.changed() + " block" + (rec.changed() == 1 ? "" : "s"));
        return summary("Placed " + rec.changed() + " blocks (" + skipped + " were already that block).", problems);
    }

    // --- fill ---

    private JsonObject fill(JsonObject args) {
        // Parses the box, checks size and height, parses the block and mode, then visits every
        // cell once through one recorder.
        ServerLevel level = player().level();
        Box b = Box.of(args);
        // The limit applies to the full box volume even in keep, outline or only_replace modes,
        // where fewer blocks may change.
        checkVolume(b.volume());
        checkHeight(level, b);
        BlockParser parser = new BlockParser(level);
        // The block is parsed before mode is validated, so a bad block id is reported first.
        BlockState block = parser.parse(reqString(args, "block"));
        String mode = optString(args, "mode", "replace").toLowerCase(Locale.ROOT);
        if (!Set.of("replace", "keep", "hollow", "outline").contains(mode)) {
            throw new ToolError("mode must be replace, keep, hollow or outline");
        }
        // Only the Block is compared, not its state: only_replace "oak_stairs[facing=east]"
        // matches oak stairs facing any way.
        Block only = args.has("only_replace") ? parser.parse(args.get("only_replace").getAsString()).getBlock() : null;
        BlockState air = Blocks.AIR.defaultBlockState();

        UndoHistory.Recorder rec = new UndoHistory.Recorder(level);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = b.minY; y <= b.maxY; y++) {
            for (int z = b.minZ; z <= b.maxZ; z++) {
                for (int x = b.minX; x <= b.maxX; x++) {
                    // A cell is on the edge if it lies on any of the six faces. In a 3x3x3 hollow
                    // fill, 26 cells get the block and the single centre cell gets air.
                    boolean edge = x == b.minX || x == b.maxX || y == b.minY || y == b.maxY
                        || z == b.minZ || z == b.maxZ;
                    BlockState target = switch (mode) {
                        case "hollow" -> edge ? block : air;
                        // outline returns null for interior cells, which the next step skips so
                        // they stay untouched.
                        case "outline" -> edge ? block : null;
                        default -> block; // replace and keep both write the block everywhere
                    };
                    if (target == null) continue;
                    BlockState current = level.getBlockState(pos.set(x, y, z));
                    // keep writes only where the current block is air.
                    if (mode.equals("keep") && !current.isAir()) continue;
                    // The only_replace filter applies in every mode, including the air written
                    // into a hollow box's interior.
                    if (only != null && !current.is(only)) continue;
                    // pos is reused for every cell, so the recorder gets its own immutable copy.
                    rec.set(pos.immutable(), target);
                }
            }
        }
        rec.finish();
        Bridge.undo().push("fill " + describe(block) + " (" + rec.changed() + ")", rec);
        Bridge.activity(server, "filled " + rec.changed() + " blocks with " + describe(block));
        return textResult("Changed " + rec.changed() + " blocks in the box (" + b.volume() + " blocks in total).");
    }

    // --- build_structure ---

    private JsonObject buildStructure(JsonObject args) {
        // Validates the palette and total grid size, then places each mapped character at origin
        // plus its layer, row and column offsets.
        ServerLevel level = player().level();
        JsonObject o = requireObject(args, "origin");
        int ox = reqInt(o, "x"), oy = reqInt(o, "y"), oz = reqInt(o, "z");
        BlockParser parser = new BlockParser(level);

        Map<Character, BlockState> palette = new HashMap<>();
        List<String> problems = new ArrayList<>();
        // A bad palette key or block id throws and aborts the call before any block is placed.
        for (var e : requireObject(args, "palette").entrySet()) {
            String key = e.getKey();
            if (key.length() != 1) throw new ToolError("Palette key \"" + key + "\" must be exactly one character.");
            char c = key.charAt(0);
            if (c == '.' || c == ' ') throw new ToolError("'.' and ' ' are reserved for \"leave unchanged\"; pick another character.");
            palette.put(c, parser.parse(e.getValue().getAsString()));
        }
        // Put after the user entries, so '_' means air even if the palette maps it to something
        // else.
        palette.put('_', Blocks.AIR.defaultBlockState()); // '_' is always air

        JsonArray layers = requireArray(args, "layers");
        long total = 0;
        // Counts every character, including '.' and spaces, so 10 layers of 10 rows of 10
        // characters count as 1000 however many blocks change.
        for (var layer : layers) for (var row : layer.getAsJsonArray()) total += row.getAsString().length();
        checkVolume(total);

        UndoHistory.Recorder rec = new UndoHistory.Recorder(level);
        Set<Character> unknown = new TreeSet<>();
        for (int ly = 0; ly < layers.size(); ly++) {
            int y = oy + ly;
            JsonArray rows = layers.get(ly).getAsJsonArray();
            // Layers outside the build height are skipped and noted rather than failing the call.
            if (level.isOutsideBuildHeight(y)) { problems.add("layer " + ly + " (y=" + y + ") is outside the build height, skipped"); continue; }
            for (int rz = 0; rz < rows.size(); rz++) {
                String row = rows.get(rz).getAsString();
                for (int rx = 0; rx < row.length(); rx++) {
                    char c = row.charAt(rx);
                    if (c == '.' || c == ' ') continue;
                    BlockState st = palette.get(c);
                    // A TreeSet gives a sorted, de-duplicated list of unknown characters for the
                    // reply.
                    if (st == null) { unknown.add(c); continue; }
                    // Offsets run east, up and south: origin (10, 64, 20), layer 1, row 2,
                    // character 3 lands at (13, 65, 22).
                    rec.set(new BlockPos(ox + rx, y, oz + rz), st);
                }
            }
        }
        rec.finish();
        if (!unknown.isEmpty()) problems.add("characters not in the palette were skipped: " + unknown);
        Bridge.undo().push("build_structure (" + rec.changed() + ")", rec);
        Bridge.activity(server, "built " + rec.changed() + " blocks");
        return summary("Built structure at " + ox + " " + oy + " " + oz + ": " + rec.changed() + " blocks changed.", problems);
    }

    // --- undo ---

    private JsonObject undo(JsonObject args) {
        // Out-of-range counts are clamped, so 0 undoes one action and 500 undoes at most 100.
        int steps = Mth.clamp(optInt(args, "steps", 1), 1, 100);
        String result = Bridge.undo().undo(server, steps);
        Bridge.activity(server, "undo");
        return textResult(result);
    }

    // --- run_command ---

    private JsonObject runCommand(JsonObject args) {
        // Checked before anything else, so a disabled bridge rejects the call without looking at
        // the command.
        if (!BridgeConfig.INSTANCE.allowCommands) {
            throw new ToolError("run_command is turned off in config/agent-bridge.json (allowCommands).");
        }
        ServerPlayer p = player();
        String cmd = reqString(args, "command").trim();
        // Only one leading slash is removed; the stripped form is what is parsed, run and echoed
        // back.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // Commands that control the bridge or start agents are off limits.
        String root = cmd.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (isBridgeCommand(root)) {
            throw new ToolError("The agent cannot change the bridge or start other agents.");
        }

        StringBuilder output = new StringBuilder();
        // Collects every message the command sends into the reply. shouldInformAdmins false stops
        // it from being broadcast to operators.
        CommandSource collector = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { output.append(message.getString()).append('\n'); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // One-element arrays let the callback lambda update them. success is OR-ed because a
        // command may report several times, such as execute over many entities, while value keeps
        // the last result.
        boolean[] success = {false};
        int[] value = {0};
        // Runs as the player at the player's position, but with game-master permission and this
        // collector as the output target.
        CommandSourceStack stack = p.createCommandSourceStack()
            .withSource(collector)
            .withPermission(LevelBasedPermissionSet.GAMEMASTER)
            .withCallback((ok, result) -> { success[0] |= ok; value[0] = result; });
        // Commands nested inside others (e.g. "execute ... run agent") are checked too.
        ParseResults<CommandSourceStack> parsed = server.getCommands().getDispatcher().parse(cmd, stack);
        for (CommandContextBuilder<CommandSourceStack> ctx = parsed.getContext(); ctx != null; ctx = ctx.getChild()) {
            if (ctx.getNodes().isEmpty()) continue;
            String name = ctx.getNodes().get(0).getNode().getName().toLowerCase(Locale.ROOT);
            if (isBridgeCommand(name)) {
                throw new ToolError("The agent cannot change the bridge or start other agents.");
            }
        }
        // Runs only after the parse walk has rejected bridge commands; output and callbacks land
        // in the collector and arrays above.
        server.getCommands().performPrefixedCommand(stack, cmd);
        // The activity note keeps the first 60 characters and marks longer commands with an
        // ellipsis.
        Bridge.activity(server, "/" + (cmd.length() > 60 ? cmd.substring(0, 60) + "…" : cmd));
        String text = "/" + cmd + "\n"
            + (success[0] ? "Succeeded (result " + value[0] + ")" : "Did not succeed") + "\n"
            + (output.isEmpty() ? "(no output)" : output.toString().trim());
        // The same text goes back either way; only the isError flag tells the caller whether the
        // command reported success.
        return success[0] ? textResult(text) : errorResult(text);
    }

    /**
     * Strips any namespace first, so "minecraft:agent" and "agent" are both caught; names arrive
     * lowercased from the callers.
     */
    private static boolean isBridgeCommand(String name) {
        int colon = name.indexOf(':');
        if (colon >= 0) name = name.substring(colon + 1);
        return name.equals("agent") || name.equals("claude") || name.equals("codex");
    }

    // --- move_player ---

    private JsonObject movePlayer(JsonObject args) {
        // Any field left out keeps the player's current position or angle, so a bare look_at turns
        // the camera in place.
        ServerPlayer p = player();
        double x = args.has("x") ? args.get("x").getAsDouble() : p.getX();
        double y = args.has("y") ? args.get("y").getAsDouble() : p.getY();
        double z = args.has("z") ? args.get("z").getAsDouble() : p.getZ();
        float yaw = args.has("yaw") ? args.get("yaw").getAsFloat() : p.getYRot();
        float pitch = args.has("pitch") ? args.get("pitch").getAsFloat() : p.getXRot();

        if (args.has("look_at")) {
            JsonObject t = requireObject(args, "look_at");
            // The eye is placed at the target position, so look_at aims from where the player will
            // stand, not from where they are now.
            Vec3 eye = new Vec3(x, y + p.getEyeHeight(), z);
            double dx = t.get("x").getAsDouble() - eye.x, dy = t.get("y").getAsDouble() - eye.y, dz = t.get("z").getAsDouble() - eye.z;
            // RAD_TO_DEG converts radians to degrees. Target due south (dx=0, dz=1) gives 90-90
            // = 0; due east (dx=1, dz=0) gives -90, matching the yaw convention in the schema.
            yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
            // Pitch is the negated elevation angle: a point 10 up and 10 away horizontally gives
            // -45, looking up.
            pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        }
        // Clamped after look_at too, so both given and computed pitches stay in -90..90.
        pitch = Mth.clamp(pitch, -90.0F, 90.0F);
        // An empty relative set makes every coordinate and angle absolute.
        p.teleportTo(p.level(), x, y, z, Set.of(), yaw, pitch, true);
        // Only players allowed to fly are switched to flying, and the ability change is then sent
        // to the client.
        if (p.getAbilities().mayfly && !p.getAbilities().flying) {
            p.getAbilities().flying = true; // creative player must not fall from the sky after moving up
            p.onUpdateAbilities();
        }
        Bridge.activity(server, "moved you");
        // Yaw is wrapped for display: 270 prints as -90.
        return textResult(String.format(Locale.ROOT, "Player now at %.1f %.1f %.1f, yaw %.0f, pitch %.0f.",
            x, y, z, Mth.wrapDegrees(yaw), pitch));
    }

    // --- say ---

    private JsonObject say(JsonObject args) {
        // Messages over 1000 characters are cut to their first 1000.
        String msg = reqString(args, "message");
        if (msg.length() > 1000) msg = msg.substring(0, 1000);
        // The false argument sends it as a chat message rather than an action-bar overlay; the
        // name prefix is styled apart from the text.
        server.getPlayerList().broadcastSystemMessage(
            Component.literal("<" + Bridge.clientName() + "> ").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(msg).withStyle(ChatFormatting.WHITE)), false);
        return textResult("Said it.");
    }

    // --- screenshot ---

    private JsonObject screenshot(JsonObject args) throws Exception {
        // Runs off the server thread; a null hook means no game client is present, so there is
        // nothing to render.
        ClientHooks hooks = VeldaNex.clientHooks;
        if (hooks == null) {
            throw new ToolError("Screenshots only work when the mod runs inside the game client "
                + "(single-player or LAN host), not on a dedicated server.");
        }
        // hide_hud defaults to true when absent.
        boolean hideHud = !args.has("hide_hud") || args.get("hide_hud").getAsBoolean();
        // Width is clamped to 320..3840, so 100 becomes 320 and 8000 becomes 3840.
        int maxWidth = Mth.clamp(optInt(args, "max_width", 1280), 320, 3840);
        // The activity note must run on the server thread, so it is queued with execute rather
        // than called directly.
        server.execute(() -> Bridge.activity(server, "took a screenshot"));
        byte[] png;
        try {
            // Waits up to 20 seconds for the client to deliver PNG bytes.
            png = hooks.screenshot(hideHud, maxWidth).get(20, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new ToolError("The game window did not render a frame in time. Is Minecraft minimised?");
        } catch (ExecutionException e) {
            // Only the cause's message is reported, not the wrapper around it.
            throw new ToolError("Screenshot failed: " + e.getCause().getMessage());
        }
        JsonObject img = new JsonObject();
        img.addProperty("type", "image");
        // The PNG is sent base64-encoded as an image content item; this result carries no isError
        // field.
        img.addProperty("data", Base64.getEncoder().encodeToString(png));
        img.addProperty("mimeType", "image/png");
        JsonArray content = new JsonArray();
        content.add(img);
        JsonObject result = new JsonObject();
        result.add("content", content);
        return result;
    }

    // --- helpers ---

    private ServerPlayer player() {
        // Every player-based tool goes through here, so an empty world becomes a tool error
        // instead of a null dereference.
        ServerPlayer p = Bridge.player(server);
        if (p == null) throw new ToolError("No player is in the world right now.");
        return p;
    }

    /**
     * Shared by fill and build_structure; the value passed is a cell count, not the number of
     * blocks that will change.
     */
    private static void checkVolume(long volume) {
        if (volume > BridgeConfig.INSTANCE.maxBlocksPerCall) {
            throw new ToolError("That touches " + volume + " blocks, the limit is "
                + BridgeConfig.INSTANCE.maxBlocksPerCall + " per call. Split it up.");
        }
    }

    /**
     * Checking both ends is enough because the box spans every y between minY and maxY.
     */
    private static void checkHeight(ServerLevel level, Box b) {
        if (level.isOutsideBuildHeight(b.minY) || level.isOutsideBuildHeight(b.maxY)) {
            throw new ToolError("The box goes outside the build height (y=" + level.getMinY() + " to " + level.getMaxY() + ").");
        }
    }

    /** Canonical text for a block state, matching the names the tools accept. */
    static String describe(BlockState state) {
        // Strips the 10-character "minecraft:" prefix; other namespaces are kept. Only properties
        // that differ from the default state are listed, so east-facing oak stairs with other
        // defaults read "oak_stairs[facing=east]", which BlockParser accepts back.
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (id.startsWith("minecraft:")) id = id.substring(10);
        BlockState def = state.getBlock().defaultBlockState();
        StringBuilder props = new StringBuilder();
        for (Property<?> p : state.getProperties()) {
            if (!state.getValue(p).equals(def.getValue(p))) {
                if (!props.isEmpty()) props.append(',');
                props.append(p.getName()).append('=').append(valueName(state, p));
            }
        }
        return props.isEmpty() ? id : id + "[" + props + "]";
    }

    /**
     * The generic method captures T so the property's getName(T) accepts the value read from the
     * state.
     */
    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    /** Parses block states like in /setblock, with a small cache. */
    private static final class BlockParser {
        /**
         * Resolved once from the level's registry access and reused for every parse.
         */
        private final HolderLookup<Block> lookup;
        private final Map<String, BlockState> cache = new HashMap<>();

        BlockParser(ServerLevel level) {
            this.lookup = level.registryAccess().lookupOrThrow(Registries.BLOCK);
        }

        /**
         * Cached by trimmed text. If parsing fails, the ToolError escapes computeIfAbsent and
         * nothing is cached. The false argument rejects a trailing block-entity data part.
         */
        BlockState parse(String text) {
            return cache.computeIfAbsent(text.trim(), t -> {
                try {
                    return BlockStateParser.parseForBlock(lookup, t, false).blockState();
                } catch (Exception e) {
                    throw new ToolError("Bad block \"" + t + "\": " + e.getMessage());
                }
            });
        }
    }

    /** Assigns each distinct block state a palette character for the grid output. */
    private static final class Palette {
        /**
         * States get characters in first-seen order, and the LinkedHashMap keeps the legend in
         * that same order.
         */
        private final Map<BlockState, Character> chars = new LinkedHashMap<>();
        /**
         * Reserved symbols are never handed out by charFor; they only add legend lines.
         */
        private final Map<Character, BlockState> reserved = new LinkedHashMap<>();
        private int next;

        void reserve(char c, BlockState state) { reserved.put(c, state); }

        /**
         * The i-th distinct state gets PALETTE_CHARS[i]. That string holds 89 characters, so the
         * 90th state (index 89) gets code point 192, and later ones count up from there.
         */
        char charFor(BlockState st) {
            return chars.computeIfAbsent(st, s -> {
                int i = next++;
                return i < PALETTE_CHARS.length() ? PALETTE_CHARS.charAt(i) : (char) (192 + i - PALETTE_CHARS.length());
            });
        }

        /**
         * Reserved entries come first, then assigned ones, one "char = block" line each, using
         * describe for the block text.
         */
        String legend() {
            StringBuilder s = new StringBuilder();
            for (var e : reserved.entrySet()) s.append(e.getKey()).append(" = ").append(describe(e.getValue())).append('\n');
            for (var e : chars.entrySet()) s.append(e.getValue()).append(" = ").append(describe(e.getKey())).append('\n');
            return s.toString();
        }
    }

    /**
     * The corner order is normalized so that min is never greater than max on any axis.
     */
    private record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * x1=5 and x2=2 become minX=2, maxX=5, so sizeX is 4.
         */
        static Box of(JsonObject args) {
            int x1 = reqInt(args, "x1"), y1 = reqInt(args, "y1"), z1 = reqInt(args, "z1");
            int x2 = reqInt(args, "x2"), y2 = reqInt(args, "y2"), z2 = reqInt(args, "z2");
            return new Box(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
        }

        // Sizes are long: corners two billion apart are wider than the int range.
        long sizeX() { return (long) maxX - minX + 1; }
        long sizeY() { return (long) maxY - minY + 1; }
        long sizeZ() { return (long) maxZ - minZ + 1; }
        /**
         * Multiplying as long avoids int overflow: a 2000-wide cube is 8,000,000,000 blocks, above
         * the int range, and still fails the limit checks correctly.
         */
        long volume() { return sizeX() * sizeY() * sizeZ(); }
    }

    /** A mistake by the agent (bad coordinates, bad block id, too big): shown as a tool error. */
    static final class ToolError extends RuntimeException {
        /**
         * Unchecked so it can leave Handler lambdas and computeIfAbsent; call() turns it into an
         * error result.
         */
        ToolError(String message) { super(message); }
    }

    // --- result helpers ---

    private static JsonObject textResult(String text) {
        // Wraps text in a single text content item and sets isError false explicitly.
        JsonObject t = new JsonObject();
        t.addProperty("type", "text");
        t.addProperty("text", text);
        JsonArray content = new JsonArray();
        content.add(t);
        JsonObject result = new JsonObject();
        result.add("content", content);
        result.addProperty("isError", false);
        return result;
    }

    /**
     * Same shape as textResult with isError switched to true.
     */
    private static JsonObject errorResult(String text) {
        JsonObject r = textResult(text);
        r.addProperty("isError", true);
        return r;
    }

    /**
     * Problems are appended as a dash list but the result stays non-error, since part of the work
     * may have succeeded.
     */
    private static JsonObject summary(String headline, List<String> problems) {
        if (problems.isEmpty()) return textResult(headline);
        return textResult(headline + "\nProblems:\n- " + String.join("\n- ", problems));
    }

    // --- argument helpers ---

    private static int reqInt(JsonObject o, String k) {
        // Values are floored: 3.7 becomes 3 and -0.5 becomes -1. Gson also accepts numeric strings
        // such as "12". Values beyond the int range saturate on the cast, and non-numbers become a
        // ToolError.
        if (!o.has(k) || o.get(k).isJsonNull()) throw new ToolError("Missing \"" + k + "\"");
        try { return (int) Math.floor(o.get(k).getAsDouble()); }
        catch (Exception e) { throw new ToolError("\"" + k + "\" must be a number"); }
    }

    /**
     * A JSON null counts as absent and gives the default; a present non-number still fails through
     * reqInt.
     */
    private static int optInt(JsonObject o, String k, int def) {
        return o.has(k) && !o.get(k).isJsonNull() ? reqInt(o, k) : def;
    }

    /**
     * Any primitive is accepted, so a number or boolean becomes its text form.
     */
    private static String reqString(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonPrimitive()) throw new ToolError("Missing \"" + k + "\"");
        return o.get(k).getAsString();
    }

    /**
     * A non-primitive value, such as an object, falls back to the default instead of failing.
     */
    private static String optString(JsonObject o, String k, String def) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    /**
     * A missing key gives null from get, which fails the same check as a wrong type.
     */
    private static JsonArray requireArray(JsonObject o, String k) {
        JsonElement e = unwrapJsonString(o.get(k));
        if (e == null || !e.isJsonArray()) throw new ToolError("\"" + k + "\" must be an array");
        return e.getAsJsonArray();
    }

    private static JsonObject requireObject(JsonObject o, String k) {
        JsonElement e = unwrapJsonString(o.get(k));
        if (e == null || !e.isJsonObject()) throw new ToolError("\"" + k + "\" must be an object");
        return e.getAsJsonObject();
    }

    /**
     * Some clients send array or object arguments encoded as strings. A string that looks like
     * a JSON array or object is parsed; anything else is returned unchanged.
     */
    private static JsonElement unwrapJsonString(JsonElement e) {
        // Non-strings pass through unchanged; only text starting with '[' or '{' is parsed, and
        // unparsable text is returned as the original string so the caller's type check reports
        // it.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return e;
        String s = e.getAsString().trim();
        if (!s.startsWith("[") && !s.startsWith("{")) return e;
        try {
            return JsonParser.parseString(s);
        } catch (Exception ignored) {
            return e;
        }
    }

    // --- schema helpers ---

    private static JsonObject schema() { return schema(new JsonObject()); }

    /**
     * The required list is added only when names are given, so tools with no required arguments
     * omit the key.
     */
    private static JsonObject schema(JsonObject properties, String... required) {
        JsonObject s = new JsonObject();
        s.addProperty("type", "object");
        s.add("properties", properties);
        if (required.length > 0) {
            JsonArray req = new JsonArray();
            for (String r : required) req.add(r);
            s.add("required", req);
        }
        return s;
    }

    /**
     * Arguments alternate property name and schema object, so they must come in pairs.
     */
    private static JsonObject props(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], (JsonObject) pairs[i + 1]);
        return o;
    }

    private static JsonObject typed(String type, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("description", description);
        return o;
    }

    private static JsonObject integer(String d) { return typed("integer", d); }
    private static JsonObject number(String d) { return typed("number", d); }
    private static JsonObject string(String d) { return typed("string", d); }
    private static JsonObject bool(String d) { return typed("boolean", d); }

    /**
     * A point schema requires all three coordinates, each typed as a number so fractions are
     * allowed.
     */
    private static JsonObject point(String d) {
        JsonObject o = typed("object", d);
        o.add("properties", props("x", number("x"), "y", number("y"), "z", number("z")));
        JsonArray req = new JsonArray();
        req.add("x"); req.add("y"); req.add("z");
        o.add("required", req);
        return o;
    }

    /**
     * Describes a map whose values are block-id strings; keys are limited to one character only in
     * buildStructure.
     */
    private static JsonObject objectOf(String d) {
        JsonObject o = typed("object", d);
        o.add("additionalProperties", typed("string", "Block id"));
        return o;
    }

    private static JsonObject arrayOf(JsonObject items, String d) {
        JsonObject o = typed("array", d);
        o.add("items", items);
        return o;
    }

    /**
     * Nests a row-string array inside the outer layer array.
     */
    private static JsonObject arrayOfArrays(String d) {
        JsonObject inner = typed("array", "One layer: row strings, north to south");
        inner.add("items", typed("string", "One row, west to east"));
        return arrayOf(inner, d);
    }

    /**
     * Unlike point, coordinates here are typed as integers.
     */
    private static JsonObject blockEntry() {
        JsonObject o = typed("object", "A block to place");
        o.add("properties", props("x", integer("x"), "y", integer("y"), "z", integer("z"),
            "block", string("Block id, e.g. stone or oak_stairs[facing=east]")));
        JsonArray req = new JsonArray();
        for (String r : new String[] {"x", "y", "z", "block"}) req.add(r);
        o.add("required", req);
        return o;
    }

    /**
     * Six integer properties shared by scan_area and fill; their required list is set at
     * registration.
     */
    private static JsonObject box() {
        return props(
            "x1", integer("First corner x"), "y1", integer("First corner y"), "z1", integer("First corner z"),
            "x2", integer("Opposite corner x"), "y2", integer("Opposite corner y"), "z2", integer("Opposite corner z"));
    }

    /**
     * Adds block, a mode enum and only_replace to the box properties; fill checks the mode again
     * because the schema is only advisory.
     */
    private static JsonObject fillProps() {
        JsonObject p = box();
        p.add("block", string("Block to fill with, e.g. stone_bricks, or air to clear"));
        JsonObject mode = typed("string", "replace, keep, hollow or outline (default replace)");
        JsonArray values = new JsonArray();
        for (String v : new String[] {"replace", "keep", "hollow", "outline"}) values.add(v);
        mode.add("enum", values);
        p.add("mode", mode);
        p.add("only_replace", string("Only change blocks of this type"));
        return p;
    }
}
