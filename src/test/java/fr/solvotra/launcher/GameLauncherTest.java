/*
 * Covers GameLauncher in two ways. The first test really starts a JVM whose main class is Echo,
 * taking its game arguments from the forge-1.8.9.json resource. It checks that the system
 * properties, the substituted arguments and the exit code all come back through Output. The second
 * test only inspects the list from command for fullscreen mode without a server.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameLauncherTest {
    @TempDir File dir;

    /** Tient lieu du jeu : répète ce qu'il a reçu, puis sort sur le code 3. */
    public static class Echo {
        /**
         * Prints three system properties to stdout and the joined arguments to stderr, then exits
         * with 3. Because the stderr line still reaches Output.line, the merge of the two streams
         * is covered as well.
         */
        public static void main(String[] args) {
            System.out.println("natives=" + System.getProperty("java.library.path"));
            System.out.println("log=" + System.getProperty("log4j.configurationFile"));
            System.out.println("extra=" + System.getProperty("solvotra.extra"));
            System.err.println("args=" + String.join(" ", args));
            System.exit(3);
        }
    }

    @Test void launchBuildsTheGameCommandAndForwardsOutput() throws Exception {
        Installer.Result files = new Installer.Result();
        // The current runtime's java binary runs the child JVM.
        files.java = new File(System.getProperty("java.home"), "bin/java");
        files.nativesDir = new File(dir, "natives/1.8.9");
        files.logConfigArg = "-Dlog4j.configurationFile=client.xml";
        // The classpath is the test classes' location, so the child can load Echo.
        files.classpath.add(new File(GameLauncherTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        files.mainClass = Echo.class.getName();
        // The argument template is the minecraftArguments string from the resource stored next to
        // Installer.
        files.minecraftArguments = JsonParser.parseReader(new InputStreamReader(
                Installer.class.getResourceAsStream("forge-1.8.9.json"), "UTF-8"))
                .getAsJsonObject().get("minecraftArguments").getAsString();
        files.assetIndex = "1.8";
        Settings settings = new Settings();
        settings.ramMo = 2048;
        // The padding and the double spaces check that command trims and splits on runs of
        // whitespace.
        settings.javaArgs = "  -Dsolvotra.extra=oui   -Xss2M ";

        // Lines are added from the launcher's reader thread, hence the synchronized list.
        List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        CompletableFuture<Integer> exit = new CompletableFuture<Integer>();
        GameLauncher.launch(dir, files, settings, "Bob", "uuid-b", "jeton", ServerAddress.resolve("mc.test:25570"),
                new GameLauncher.Output() {
                    public void line(String text) { lines.add(text); }
                    public void exited(int code) { exit.complete(code); }
                });
        // 3 is Echo's System.exit code; the wait gives up after 30 seconds.
        assertEquals(3, exit.get(30, TimeUnit.SECONDS));
        assertTrue(lines.contains("natives=" + files.nativesDir.getAbsolutePath()), lines.toString());
        assertTrue(lines.contains("log=client.xml"));
        assertTrue(lines.contains("extra=oui"));
        String args = lines.stream().filter(l -> l.startsWith("args=")).findFirst().get();
        // No "${" may remain, so every placeholder in the resource template must be one that
        // command replaces.
        assertFalse(args.contains("${"), args);
        List<String> a = Arrays.asList(args.substring(5).split(" "));
        assertEquals("Bob", a.get(a.indexOf("--username") + 1));
        assertEquals("uuid-b", a.get(a.indexOf("--uuid") + 1));
        assertEquals("jeton", a.get(a.indexOf("--accessToken") + 1));
        assertEquals(new File(dir, "assets").getAbsolutePath(), a.get(a.indexOf("--assetsDir") + 1));
        assertEquals("1.8", a.get(a.indexOf("--assetIndex") + 1));
        assertEquals("{}", a.get(a.indexOf("--userProperties") + 1));
        // The assertion expects a default Settings to be windowed at 1280 by 720, after the server
        // arguments.
        assertTrue(args.endsWith("--server mc.test --port 25570 --width 1280 --height 720"), args);
    }

    @Test void fullscreenWithoutServer() {
        Installer.Result files = new Installer.Result();
        files.java = new File("java");
        files.nativesDir = new File(dir, "natives");
        files.mainClass = "net.minecraft.launchwrapper.Launch";
        files.minecraftArguments = "--gameDir ${game_directory}";
        files.assetIndex = "1.8";
        Settings settings = new Settings();
        settings.fullscreen = true;
        List<String> cmd = GameLauncher.command(dir, files, settings, "Bob", "u", "t", null);
        // Index 0 is the java binary, so the heap setting must come first after it.
        assertEquals("-Xmx" + settings.ramMo + "M", cmd.get(1));
        // The list must end with the main class, the substituted template and then only
        // --fullscreen, because a null server adds nothing.
        assertEquals(Arrays.asList("net.minecraft.launchwrapper.Launch", "--gameDir", dir.getAbsolutePath(), "--fullscreen"),
                cmd.subList(cmd.size() - 4, cmd.size()));
    }
}
