/*
 * Stand-in (stubs/) for Minecraft 1.8.9 with Forge, started by the launcher as the mainClass of
 * forge-1.8.9.json; the stand-in server packs it into the client jar it serves. It checks what the
 * real game needs from the launcher (the asset index, the natives in java.library.path, the
 * player's name, uuid and token), prints log4j XML events on stdout as the game does with its log
 * config, then exits 0, or prints an ERROR event and exits 1 when a check fails.
 */
package net.minecraft.launchwrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class Launch {

    public static void main(String[] args) {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            a.put(args[i].substring(2), flag ? "" : args[++i]);
        }
        File index = new File(a.getOrDefault("assetsDir", "assets"), "indexes/" + a.get("assetIndex") + ".json");
        File natives = new File(System.getProperty("java.library.path", ""), System.mapLibraryName("lwjgl"));
        String missing = !index.isFile() ? "Asset index missing: " + index
                : !natives.isFile() ? "Can't load LWJGL natives: " + natives + " not found"
                : blank(a.get("username")) ? "No username given"
                : blank(a.get("uuid")) ? "No uuid given"
                : blank(a.get("accessToken")) ? "No access token given" : null;
        if (missing != null) {
            event("ERROR", missing);
            System.exit(1);
        }
        event("INFO", "Setting user: " + a.get("username"));
        File[] mods = new File(a.getOrDefault("gameDir", "."), "mods").listFiles();
        if (mods != null)
            for (File m : mods) if (m.getName().endsWith(".jar")) event("INFO", "Found mod file " + m.getName());
        if (a.containsKey("server")) event("INFO", "Connecting to " + a.get("server") + ", " + a.get("port"));
        event("INFO", a.containsKey("fullscreen") ? "Fullscreen"
                : "Window size " + a.get("width") + "x" + a.get("height"));
        event("INFO", "Stopping!");
        System.exit(0);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void event(String level, String message) {
        System.out.println("<log4j:Event logger=\"net.minecraft.client.Minecraft\" timestamp=\""
                + System.currentTimeMillis() + "\" level=\"" + level + "\" thread=\"Client thread\">");
        System.out.println("  <log4j:Message><![CDATA[" + message + "]]></log4j:Message>");
        System.out.println("</log4j:Event>");
    }
}
