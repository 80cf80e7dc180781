/*
 * Routes public-chat mentions of an agent either to a built-in command (help, stop, new) or to a
 * worker thread that launches the agent's command-line client as a subprocess, writes the prompt
 * to its stdin and turns its line-delimited JSON events into chat lines. Three static maps or
 * queues are shared across threads: JOBS marks which agent is busy and carries the stop flags,
 * SESSIONS holds the conversation id each run passes back to resume, and RECENT keeps the last 200
 * logged lines. handle registers a Job before starting the worker, and the worker removes its own
 * Job in finally. A user stop and the timeout watchdog both set the job's stopped flag and destroy
 * the subprocess tree.
 */
package com.veldanex.chat;

import com.veldanex.VeldaNex;
import com.veldanex.Bridge;
import com.veldanex.BridgeConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Drives the agents' chat bubbles. A player types {@code @claude <message>} or {@code @codex
 * <message>} in public chat; this hands the message to the agent's command-line client running on
 * this computer, streams what it does, and posts the reply back onto the server thread. Each
 * agent keeps one ongoing conversation (its session id is reused) until someone says {@code @agent
 * new} or the game restarts. All output lands in the in-game chat and in the server log.
 */
public final class AgentChat {

    /**
     * Each kind bundles the name shown as the chat prefix, the word used both as the executable
     * name and as the @-mention, and the prefix colour; it is also the key of the JOBS and
     * SESSIONS maps.
     */
    public enum Kind {
        CLAUDE("Claude", "claude", ChatFormatting.GOLD),
        CODEX("Codex", "codex", ChatFormatting.GREEN);

        public final String displayName;
        public final String command;
        final ChatFormatting color;

        Kind(String displayName, String command, ChatFormatting color) {
            this.displayName = displayName;
            this.command = command;
            this.color = color;
        }
    }

    /** A running conversation with one agent. */
    private static final class Job {
        /** Once set, the worker must not start (or must kill) its subprocess. */
        volatile boolean stopped;
        /** The live subprocess, for {@code @agent stop}. */
        volatile Process process;
        /** Set by {@code @agent new} while running, so the session id it stored is dropped at the end. */
        volatile boolean forgetSession;
    }

    /**
     * Holds at most one Job per kind, and a key's presence is exactly what isBusy reports, so a
     * worker that never removed its entry would leave that agent busy for good; guarded by locking
     * on the map itself.
     */
    private static final Map<Kind, Job> JOBS = new EnumMap<>(Kind.class);
    /** Latest session id per agent, so follow-up messages continue the same conversation. */
    private static final Map<Kind, String> SESSIONS = new EnumMap<>(Kind.class);
    /** Recent chat activity. */
    private static final Deque<String> RECENT = new ArrayDeque<>();

    private AgentChat() {}

    /**
     * A public chat line mentioned an agent. A message of just {@code stop}/{@code new}/{@code help}
     * (or their aliases) is an agent command; anything else is the message to deliver.
     */
    public static void handle(MinecraftServer server, ServerPlayer player, Kind kind, String raw) {
        // A null message is treated as empty, which falls into the help branch below.
        String message = raw == null ? "" : raw.trim();
        // Locale.ROOT keeps the command matching independent of the machine's default locale, so
        // "STOP" matches "stop" everywhere.
        String lower = message.toLowerCase(Locale.ROOT);

        if (message.isEmpty() || lower.equals("help")) {
            help(player, kind);
            return;
        }
        // The outcome is broadcast to everyone through info, not just sent to the player who
        // asked.
        if (lower.equals("stop") || lower.equals("cancel")) {
            boolean stopped = stop(kind);
            info(server, kind, stopped ? "Stopped." : "I'm not working on anything right now.");
            return;
        }
        // Clearing SESSIONS alone is not enough while a job runs, because its events would call
        // remember and put an id back; the flag makes that worker drop the session again in its
        // finally block.
        if (lower.equals("new") || lower.equals("reset") || lower.equals("clear")) {
            synchronized (JOBS) {
                Job running = JOBS.get(kind);
                if (running != null) {
                    running.forgetSession = true; // its events would store the old session id again
                }
            }
            synchronized (SESSIONS) {
                SESSIONS.remove(kind);
            }
            info(server, kind, "Starting a fresh conversation. I've forgotten what we talked about.");
            return;
        }
        // This check comes after the command branches, so stop, new and help still work when chat
        // is turned off.
        if (!BridgeConfig.INSTANCE.chatEnabled) {
            player.sendSystemMessage(Component.literal(
                            "Chatting with AI is turned off (chatEnabled in config/agent-bridge.json).")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // A second message while one is running is refused rather than queued.
        if (isBusy(kind)) {
            player.sendSystemMessage(Component.literal(kind.displayName
                            + " is still working on your last message. Say @" + kind.command
                            + " stop to cancel it.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // The agent reaches the game through the bridge, so make sure it is running.
        if (!Bridge.isRunning()) {
            // If the bridge fails to start, the method returns before any Job is registered, so
            // the agent is not left marked busy.
            try {
                Bridge.start(server, player);
                player.sendSystemMessage(Component.literal(
                                "🤖 Turned Agent Bridge on so " + kind.displayName
                                        + " can reach the game. /agent off turns it off.")
                        .withStyle(ChatFormatting.GRAY));
            } catch (Exception e) {
                player.sendSystemMessage(Component.literal("Could not start Agent Bridge: "
                        + e.getMessage()).withStyle(ChatFormatting.RED));
                return;
            }
        }

        // Registering the job before the worker starts makes isBusy true from here on, and a stop
        // that arrives before the subprocess exists still sets the flag the worker checks.
        Job job = new Job();
        synchronized (JOBS) {
            JOBS.put(kind, job);
        }
        // The worker receives only the name string, not the player object.
        String playerName = player.getName().getString();
        info(server, kind, "On it… (say @" + kind.command + " stop to cancel)");
        Thread t = new Thread(() -> run(server, kind, job, playerName, message),
                "VeldaNex-" + kind.displayName);
        // A daemon thread does not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.start();
    }

    public static boolean isBusy(Kind kind) {
        synchronized (JOBS) {
            return JOBS.containsKey(kind);
        }
    }

    /** Kill an agent's subprocess. Returns false if it wasn't doing anything. */
    public static boolean stop(Kind kind) {
        // The lookup happens under the lock, but the flag and the kill happen outside it; if the
        // worker has not stored its process yet, only the flag is set and the worker's own checks
        // around pb.start handle the rest.
        Job job;
        synchronized (JOBS) {
            job = JOBS.get(kind);
        }
        if (job == null) {
            return false;
        }
        job.stopped = true;
        Process p = job.process;
        if (p != null) {
            // Take out the whole process tree, not just the front end.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
        return true;
    }

    /**
     * Results are ignored; kinds with no job are simply skipped by stop returning false.
     */
    public static void stopAll() {
        for (Kind k : Kind.values()) {
            stop(k);
        }
    }

    /** Recent chat activity, newest last. */
    public static List<String> recentLines() {
        // Returning a copy lets callers iterate without holding RECENT while record appends from
        // other threads.
        synchronized (RECENT) {
            return new ArrayList<>(RECENT);
        }
    }

    // ---------------------------------------------------------------------------------------

    private static void run(MinecraftServer server, Kind kind, Job job, String playerName,
            String message) {
        // One Output per run, so de-duplication and the first-error rule apply to this
        // conversation turn only.
        Output out = new Output(server, kind);
        try {
            BridgeConfig cfg = BridgeConfig.INSTANCE;
            // A null result means the executable was not found; the error is shown and the finally
            // block still frees the job.
            String exe = ShellEnv.find(kind.command, kind == Kind.CLAUDE ? cfg.claudePath : cfg.codexPath);
            if (exe == null) {
                out.error(kind == Kind.CLAUDE
                        ? "I couldn't find Claude Code on this computer. Install it from claude.com/claude-code"
                                + " and log in, or set claudePath in config/agent-bridge.json."
                        : "I couldn't find Codex on this computer. Install it (npm i -g @openai/codex) and log"
                                + " in, or set codexPath in config/agent-bridge.json.");
                return;
            }

            // The workspace is the subprocess's working directory and is created on every run if
            // missing.
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("agent-bridge");
            Path workspace = dir.resolve("workspace");
            Files.createDirectories(workspace);

            // The session is read once at the start; events during the run may replace the stored
            // id through remember.
            String session;
            synchronized (SESSIONS) {
                session = SESSIONS.get(kind);
            }
            String instructions = instructions(kind, playerName);

            List<String> args;
            String prompt;

            // The MCP config file is rewritten on every run, so changes to the configured URL or
            // token take effect on the next message; max-turns is clamped to at least 1, so a
            // configured 0 becomes 1.
            if (kind == Kind.CLAUDE) {
                // A dedicated MCP config so the user's own MCP servers aren't involved, and a
                // tool allowlist so the agent drives the game without prompting and nothing else.
                Path mcp = dir.resolve("claude-mcp.json");
                Files.writeString(mcp, claudeMcpJson(cfg));
                args = new ArrayList<>(List.of(
                        "-p", "--output-format", "stream-json", "--verbose",
                        "--mcp-config", mcp.toString(), "--strict-mcp-config",
                        // No built-in tools at all; build work needs none of them.
                        "--tools", "",
                        "--allowedTools", "mcp__minecraft__*",
                        "--append-system-prompt", instructions,
                        "--max-turns", String.valueOf(Math.max(1, cfg.claudeMaxTurns))));
                if (!cfg.claudeModel.isBlank()) {
                    args.addAll(List.of("--model", cfg.claudeModel));
                }
                // The prompt is the bare message here because the instructions travel through
                // --append-system-prompt on every run, resumed or not.
                if (session != null) {
                    args.addAll(List.of("--resume", session));
                }
                prompt = message;
            } else {
                // approval_policy=never and default_tools_approval_mode=approve let codex call our
                // tools without asking; -s read-only keeps it from changing files.
                args = new ArrayList<>(List.of(
                        "exec", "--json", "--skip-git-repo-check",
                        "-C", workspace.toString(), "-s", "read-only",
                        "-c", "approval_policy=\"never\"",
                        "-c", "mcp_servers.minecraft.url=\"" + cfg.url() + "\"",
                        "-c", "mcp_servers.minecraft.http_headers={ Authorization = \"Bearer "
                                + cfg.token + "\" }",
                        "-c", "mcp_servers.minecraft.default_tools_approval_mode=\"approve\"",
                        "-c", "mcp_servers.minecraft.tool_timeout_sec=120"));
                if (!cfg.codexModel.isBlank()) {
                    args.addAll(List.of("-m", cfg.codexModel));
                }
                // resume and the session id come after all options, followed by the trailing "-"
                // that reads the prompt from stdin.
                if (session != null) {
                    args.addAll(List.of("resume", session));
                }
                args.add("-"); // the prompt arrives on stdin
                // A resumed codex keeps the original instructions; only send them up front.
                prompt = session == null ? instructions + "\n\nThe player says: " + message : message;
            }

            // PATH is replaced with ShellEnv.path() rather than inherited, and the working
            // directory is the workspace created above.
            ProcessBuilder pb = new ProcessBuilder(ShellEnv.command(exe, args))
                    .directory(workspace.toFile());
            Map<String, String> env = pb.environment();
            env.put("PATH", ShellEnv.path());
            // Don't let the agent think it was launched from inside another Claude Code session.
            env.remove("CLAUDECODE");
            env.remove("CLAUDE_CODE_ENTRYPOINT");
            env.remove("CLAUDE_CODE_SSE_PORT");

            // If a stop arrived before this point, no process is spawned at all and finally frees
            // the job.
            if (job.stopped) {
                return;
            }
            Process process = pb.start();
            job.process = process;
            if (job.stopped) {
                // A stop between the check above and storing the handle found nothing to kill.
                process.descendants().forEach(ProcessHandle::destroy);
                process.destroy();
            }
            // Closing stdin right after writing gives the client end of input, which a client
            // reading the prompt from "-" waits for.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(prompt.getBytes(StandardCharsets.UTF_8));
            }

            // Drain stderr so the subprocess can't block on a full pipe.
            StringBuilder stderr = new StringBuilder();
            // The buffer is locked because the worker reads it after the join; once it passes 8000
            // characters only the last 4000 are kept, e.g. at 8010 characters the first 4010 are
            // deleted.
            Thread errReader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        process.getErrorStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        synchronized (stderr) {
                            stderr.append(line).append('\n');
                            if (stderr.length() > 8000) {
                                stderr.delete(0, stderr.length() - 4000);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }, "VeldaNex-" + kind.displayName + "-stderr");
            errReader.setDaemon(true);
            errReader.start();

            // A stuck agent must not pin a thread forever.
            Thread watchdog = new Thread(() -> {
                try {
                    // Math.max(1, …) makes a zero or negative setting still wait one minute; on
                    // timeout it sets stopped so the worker's end-of-run messages are skipped, and
                    // the timeout error is the one that shows.
                    if (!process.waitFor(Math.max(1, cfg.chatTimeoutMinutes), TimeUnit.MINUTES)) {
                        out.error("That took longer than " + cfg.chatTimeoutMinutes + " minutes, so I stopped.");
                        job.stopped = true;
                        process.descendants().forEach(ProcessHandle::destroy);
                        process.destroy();
                    }
                } catch (InterruptedException ignored) {
                }
            }, "VeldaNex-" + kind.displayName + "-timeout");
            watchdog.setDaemon(true);
            watchdog.start();

            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // After a stop or timeout the loop still reads to end of stream so the
                    // subprocess never blocks on a full stdout pipe.
                    if (job.stopped) {
                        continue; // keep draining so the process can exit
                    }
                    JsonObject event;
                    try {
                        // Each stdout line is parsed on its own; JSON that is not an object, and
                        // non-JSON text, are skipped.
                        JsonElement el = JsonParser.parseString(line);
                        if (!el.isJsonObject()) {
                            continue;
                        }
                        event = el.getAsJsonObject();
                    } catch (Exception notJson) {
                        continue; // skip plain-text lines; never let them crash the stream
                    }
                    if (kind == Kind.CLAUDE) {
                        claudeEvent(kind, event, out);
                    } else {
                        codexEvent(kind, event, out);
                    }
                }
            }

            // Stdout is already at end of stream here; joining the stderr reader for up to 2000 ms
            // lets the tail be complete before it is read, and interrupting the watchdog ends its
            // wait.
            int code = process.waitFor();
            errReader.join(2000);
            watchdog.interrupt();

            // stopped covers both a user stop, announced by info, and a timeout, announced by the
            // watchdog's error.
            if (job.stopped) {
                return; // the stop was already announced
            }
            // A non-zero exit with no error event shows the last three stderr lines, joined; a run
            // that produced neither text nor an error still ends with "Done." so the player sees
            // it finished.
            if (code != 0 && !out.errored) {
                String tail;
                synchronized (stderr) {
                    tail = lastLines(stderr.toString(), 3);
                }
                out.error("Something went wrong (exit code " + code + ")"
                        + (tail.isBlank() ? "." : ": " + tail));
            } else if (!out.saidAnything && !out.errored) {
                out.say("Done.");
            }
        } catch (Exception e) {
            VeldaNex.LOGGER.warn("{} chat failed", kind.displayName, e);
            // The exception is always logged, but the chat error is suppressed when the job was
            // stopped, since killing the process can make reads fail.
            if (!job.stopped) {
                out.error("Something went wrong: " + e.getMessage());
            }
        } finally {
            // Dropping the session here, after all events have been handled, is what makes a "new"
            // sent mid-run stick.
            if (job.forgetSession) {
                synchronized (SESSIONS) {
                    SESSIONS.remove(kind);
                }
            }
            synchronized (JOBS) {
                // The two-argument remove deletes the entry only while it still maps to this job,
                // so it never removes a different Job for the same kind.
                JOBS.remove(kind, job);
            }
        }
    }

    /** Claude Code: {@code stream-json} events (one object per line). */
    private static void claudeEvent(Kind kind, JsonObject e, Output out) {
        // str returns an empty string, never null, for a missing type, so the switch cannot fail
        // and unknown events fall to default; any event carrying session_id updates the stored
        // conversation.
        String type = str(e, "type");
        if (e.has("session_id")) {
            remember(kind, str(e, "session_id"));
        }
        switch (type) {
            case "assistant" -> {
                JsonObject msg = e.has("message") && e.get("message").isJsonObject()
                        ? e.getAsJsonObject("message") : null;
                if (msg == null || !msg.has("content") || !msg.get("content").isJsonArray()) {
                    return;
                }
                for (JsonElement c : msg.getAsJsonArray("content")) {
                    if (!c.isJsonObject()) {
                        continue;
                    }
                    JsonObject block = c.getAsJsonObject();
                    switch (str(block, "type")) {
                        case "text" -> out.say(str(block, "text"));
                        // Tool names are reported as they arrive, before the final reply.
                        case "tool_use" -> out.tool(str(block, "name"));
                        default -> {
                        }
                    }
                }
            }
            case "result" -> {
                // A result counts as failed when is_error is true or the subtype is anything other
                // than "success"; on success the result text goes through say, whose
                // de-duplication hides it if an assistant text block already said the same thing.
                boolean failed = (e.has("is_error") && e.get("is_error").getAsBoolean())
                        || !"success".equals(str(e, "subtype"));
                String text = str(e, "result");
                if (failed) {
                    String sub = str(e, "subtype");
                    // Running out of turns gets its own hint because sending more to the same
                    // resumed session continues the work.
                    if (sub.equals("error_max_turns")) {
                        out.error("I hit my step limit before finishing. Say \"@claude keep going\""
                                + " to continue.");
                    } else {
                        out.error(text.isBlank() ? "Claude Code reported an error (" + sub + ")." : text);
                    }
                } else {
                    out.say(text);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Codex: {@code --json} events. An assistant message arrives as an {@code item.completed}
     * item of type {@code agent_message}; tool calls start as items whose type mentions mcp.
     */
    private static void codexEvent(Kind kind, JsonObject e, Output out) {
        // thread_id is stored as the session so the next message resumes the same thread.
        String type = str(e, "type");
        if (e.has("thread_id")) {
            remember(kind, str(e, "thread_id"));
        }
        switch (type) {
            case "item.started", "item.completed" -> {
                if (!e.has("item") || !e.get("item").isJsonObject()) {
                    return;
                }
                JsonObject item = e.getAsJsonObject("item");
                String itemType = str(item, "type");
                if (type.equals("item.completed") && itemType.equals("agent_message")) {
                    out.say(str(item, "text"));
                } else if (type.equals("item.started") && itemType.contains("mcp")) {
                    String tool = str(item, "tool");
                    if (tool.isBlank()) {
                        tool = str(item, "name");
                    }
                    out.tool(tool);
                } else if (type.equals("item.completed") && itemType.equals("error")) {
                    out.error(str(item, "message"));
                }
            }
            case "error" -> {
                String msg = str(e, "message");
                if (!msg.isBlank()) {
                    out.error(msg);
                }
            }
            // The message may sit inside an error object or at the top level; a fallback is shown
            // when neither has text.
            case "turn.failed" -> {
                String msg = e.has("error") && e.get("error").isJsonObject()
                        ? str(e.getAsJsonObject("error"), "message") : str(e, "message");
                out.error(msg.isBlank() ? "Codex couldn't finish that." : msg);
            }
            default -> {
            }
        }
    }

    /**
     * Blank or null ids are ignored, so they never overwrite a stored session.
     */
    private static void remember(Kind kind, String session) {
        if (session == null || session.isBlank()) {
            return;
        }
        synchronized (SESSIONS) {
            SESSIONS.put(kind, session);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Everything the agent says back to the world goes out as the agent itself, dedup'd, flood
    // controlled and written to the log.

    private static final class Output {
        /**
         * say is called only from the worker thread, so the said set is not locked; the flags are
         * volatile because the watchdog thread can call error concurrently.
         */
        private final MinecraftServer server;
        private final Kind kind;
        private final Set<String> said = new HashSet<>();
        volatile boolean saidAnything;
        volatile boolean errored;

        Output(MinecraftServer server, Kind kind) {
            this.server = server;
            this.kind = kind;
        }

        /** Each distinct reply is shown only once. */
        void say(String text) {
            // De-duplication compares the cleaned text, so replies differing only in markdown
            // count as the same.
            String clean = clean(text);
            if (clean.isBlank() || !said.add(clean)) {
                return;
            }
            saidAnything = true;
            // Long replies are cut to a few lines of limited width.
            for (String line : splitLines(clean)) {
                record(kind.displayName + ": " + line);
                server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                        Component.literal("<" + kind.displayName + "> ").withStyle(kind.color)
                                .append(Component.literal(line).withStyle(ChatFormatting.WHITE)),
                        false));
            }
        }

        void tool(String name) {
            if (name == null || name.isBlank()) {
                return;
            }
            // "mcp__minecraft__build_structure" becomes "build_structure" in the log and "build
            // structure" in chat; the prefix matches the server name written by claudeMcpJson.
            String shortName = name.startsWith("mcp__minecraft__")
                    ? name.substring("mcp__minecraft__".length()) : name;
            // Tool calls are logged even when showToolCalls hides them from chat.
            record(kind.displayName + " tool: " + shortName);
            if (!BridgeConfig.INSTANCE.showToolCalls) {
                return;
            }
            // Dim and indented so it reads as activity, not conversation.
            server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                    Component.literal("  ⚒ " + shortName.replace('_', ' ')).withStyle(
                            ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                    false));
        }

        /**
         * Errors after the first are dropped entirely, neither shown nor logged.
         */
        void error(String text) {
            if (errored) {
                return; // only the first error is shown
            }
            errored = true;
            String clean = clean(text);
            record(kind.displayName + " error: " + clean);
            server.execute(() -> server.getPlayerList().broadcastSystemMessage(
                    Component.literal("<" + kind.displayName + "> ").withStyle(kind.color)
                            .append(Component.literal(clean).withStyle(ChatFormatting.RED)),
                    false));
        }
    }

    /** A short status line from the bridge itself, shown grey so it isn't mistaken for the agent. */
    private static void info(MinecraftServer server, Kind kind, String text) {
        // Unlike Output, this broadcasts directly instead of through server.execute; in the shown
        // code only handle calls it.
        record(kind.displayName + " info: " + text);
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + kind.displayName + "> ").withStyle(kind.color)
                        .append(Component.literal(text).withStyle(ChatFormatting.GRAY)),
                false);
    }

    /**
     * Help goes only to the player who asked, not to the whole server.
     */
    private static void help(ServerPlayer player, Kind kind) {
        String c = "@" + kind.command;
        player.sendSystemMessage(Component.literal("Talk to " + kind.displayName + " in chat:")
                .withStyle(kind.color)
                .append(Component.literal(
                                "\n  " + c + " <message>  ask it anything, like \"" + c + " build a lighthouse\""
                                        + "\n  " + c + " stop  cancel what it's doing"
                                        + "\n  " + c + " new  start a fresh conversation"
                                        + "\nYou can also use /" + kind.command + " <message>.")
                        .withStyle(ChatFormatting.GRAY)));
    }

    /**
     * Every chat line goes to the server log and into RECENT, which keeps the newest 200 by
     * dropping from the front.
     */
    private static void record(String line) {
        VeldaNex.LOGGER.info("[chat] {}", line);
        synchronized (RECENT) {
            RECENT.addLast(line);
            while (RECENT.size() > 200) {
                RECENT.removeFirst();
            }
        }
    }

    /** Strip the markdown that renders as literal asterisks in Minecraft chat. */
    static String clean(String text) {
        // Null becomes an empty string, which say then ignores; for example "## **Tower**", a
        // blank line and "- built" become "Tower" and "• built" on two lines, as bold marks,
        // heading marks and the bullet are replaced before the blank line collapses.
        if (text == null) {
            return "";
        }
        return text.replace("\r", "")
                .replace("**", "")
                .replace("__", "")
                .replace("`", "")
                .replaceAll("(?m)^#{1,6}\\s*", "")
                .replaceAll("(?m)^\\s*[*-]\\s+", "• ")
                // keep link targets readable instead of leaving raw [text](url)
                .replaceAll("\\[([^\\]]+)\\]\\((https?://[^)]+)\\)", "$1 ($2)")
                .replaceAll("\n{2,}", "\n")
                .trim();
    }

    /**
     * Blank lines are skipped, each line is cut to 500 characters plus an ellipsis, and only eight
     * lines are kept; a ninth non-blank line becomes a single "…" line, so ten lines show as eight
     * plus "…", while exactly eight show without it.
     */
    private static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            if (lines.size() == 8) {
                lines.add("…");
                break;
            }
            lines.add(line.length() > 500 ? line.substring(0, 500) + "…" : line);
        }
        return lines;
    }

    /**
     * The last n lines are joined with spaces and only the final 400 characters are kept; empty
     * text yields an empty string, which makes the exit-code message end with a period.
     */
    private static String lastLines(String text, int n) {
        String[] lines = text.strip().split("\n");
        StringBuilder s = new StringBuilder();
        for (int i = Math.max(0, lines.length - n); i < lines.length; i++) {
            if (!s.isEmpty()) {
                s.append(' ');
            }
            s.append(lines[i].strip());
        }
        return s.length() > 400 ? s.substring(s.length() - 400) : s.toString();
    }

    /**
     * Missing keys, JSON null, objects and arrays all give an empty string, so callers can compare
     * and switch without null checks.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * CLAUDE receives this as an appended system prompt on every run, while CODEX gets it only
     * inside the first prompt of a session.
     */
    private static String instructions(Kind kind, String playerName) {
        return "You are " + kind.displayName + ", talking with the Minecraft player " + playerName
                + " through in-game chat. You control their live world with the minecraft MCP tools"
                + " (get_status, get_surface, scan_area, build_structure, fill, set_blocks, undo,"
                + " run_command, move_player, screenshot and more). Everything you write is shown in"
                + " Minecraft chat, which is small, so your final reply must be ONE short, friendly"
                + " sentence of plain text (under 30 words): no markdown, no code, no lists, no"
                + " coordinates unless asked. Don't narrate while you work; just reply once at the"
                + " end. Don't use the say tool, because your replies already appear in chat."
                + " Act instead of describing: call get_status first to find the player, check the"
                + " terrain before building, then build. Build with real detail (varied blocks,"
                + " trims, stairs and slabs, lighting), not plain boxes. When asked to show"
                + " something, move the player back so the whole build fits in view and look_at its"
                + " middle. If a request is unclear, make a sensible choice rather than asking"
                + " lots of questions.";
    }

    /** The MCP config Claude is pointed at: this server, authenticated, and nothing else. */
    private static String claudeMcpJson(BridgeConfig cfg) {
        // The result has the shape mcpServers → minecraft → type, url and an Authorization header;
        // the server name "minecraft" is what the mcp__minecraft__* allowlist and the prefix
        // stripped in tool depend on.
        JsonObject headers = new JsonObject();
        headers.addProperty("Authorization", "Bearer " + cfg.token);

        JsonObject server = new JsonObject();
        server.addProperty("type", "http");
        server.addProperty("url", cfg.url());
        server.add("headers", headers);

        JsonObject servers = new JsonObject();
        servers.add("minecraft", server);

        JsonObject root = new JsonObject();
        root.add("mcpServers", servers);
        return root.toString();
    }
}
