package com.veldanex.chat;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the agents' command-line programs and builds their command lines. A game started from a
 * launcher often gets a minimal PATH, so the usual per-user install folders are searched too.
 */
final class ShellEnv {

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    private static final String HOME = System.getProperty("user.home", "");

    private ShellEnv() {}

    /** The configured program if it exists, else {@code name} on {@link #path()}; null if neither. */
    static String find(String name, String configuredPath) {
        if (configuredPath != null && !configuredPath.isBlank()) {
            String p = configuredPath.trim();
            if (p.startsWith("~/") || p.startsWith("~\\")) {
                p = HOME + p.substring(1);
            }
            File f = new File(p);
            return f.isFile() && f.canExecute() ? f.getAbsolutePath() : null;
        }
        List<String> names = WINDOWS ? List.of(name + ".cmd", name + ".exe", name) : List.of(name);
        for (String dir : path().split(File.pathSeparator)) {
            for (String n : names) {
                File f = new File(dir, n);
                if (f.isFile() && f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /** The command line for ProcessBuilder; Windows batch files need cmd.exe to run. */
    static List<String> command(String exe, List<String> args) {
        List<String> cmd = new ArrayList<>();
        String lower = exe.toLowerCase(Locale.ROOT);
        if (WINDOWS && (lower.endsWith(".cmd") || lower.endsWith(".bat"))) {
            cmd.addAll(List.of("cmd.exe", "/c"));
        }
        cmd.add(exe);
        cmd.addAll(args);
        return cmd;
    }

    /** This process's PATH plus the folders where npm, pipx, Homebrew and the installers put CLIs. */
    static String path() {
        Set<String> dirs = new LinkedHashSet<>();
        String env = System.getenv("PATH");
        if (env != null) {
            for (String d : env.split(File.pathSeparator)) {
                if (!d.isBlank()) {
                    dirs.add(d);
                }
            }
        }
        List<String> extra = WINDOWS
                ? List.of(System.getenv().getOrDefault("APPDATA", HOME + "\\AppData\\Roaming") + "\\npm",
                        HOME + "\\.local\\bin")
                : List.of(HOME + "/.local/bin", HOME + "/.claude/local", HOME + "/.npm-global/bin",
                        HOME + "/bin", "/usr/local/bin", "/opt/homebrew/bin", "/usr/bin", "/bin");
        dirs.addAll(extra);
        return String.join(File.pathSeparator, dirs);
    }
}
