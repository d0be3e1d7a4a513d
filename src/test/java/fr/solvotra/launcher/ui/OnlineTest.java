package fr.solvotra.launcher.ui;

import static fr.solvotra.launcher.ui.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.solvotra.launcher.Account;
import fr.solvotra.launcher.Settings;
import fr.solvotra.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Les travaux qui passent par les serveurs et le jeu : leurs remplaçants (stubs/) tournent ici. */
class OnlineTest {
    static StubServer stubs;
    @TempDir File tmp;
    LauncherFrame frame;

    @BeforeAll static void up() throws Exception { stubs = StubServer.start(); }
    @AfterAll static void down() { stubs.stop(); }

    @AfterEach void close() throws Exception {
        if (frame != null) edt(() -> { frame.dispose(); return null; });
    }

    static byte[] read(File f) {
        try { return f.isFile() ? Files.readAllBytes(f.toPath()) : null; } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Bob enregistré et actif, fenêtre gardée au lancement, puis la fenêtre ouverte et prête. */
    private LauncherFrame readyToPlay(String javaArgs) throws Exception {
        new Account.Store(tmp).put(LauncherFrameTest.account("Bob", "b0b"));
        Settings s = Settings.load(tmp);
        s.closeOnLaunch = false;
        s.javaArgs = javaArgs;
        s.save();
        frame = open(tmp);
        waitReady(frame);
        assertEquals("Prêt à jouer", playText(frame));
        return frame;
    }

    private void play() throws Exception {
        click((java.awt.Component) field(frame, "play"), 40, 100);
        assertEquals("WORKING", state(frame));
    }

    private List<String> console() { return frame.console.snapshot(); }

    @Test void startsOnline() throws Exception {
        frame = startMain(tmp);
        waitReady(frame);
        assertEquals("Prêt à jouer", playText(frame));
        assertTrue(frame.remote.online);
        assertEquals("2.1.0", frame.remote.modVersion());
        assertEquals("jeu.solvotra.example", frame.remote.server());
        assertEquals(4, ((List<?>) field(field(frame, "news"), "items")).size());
        assertTrue(new File(tmp, ".solvotra/launcher/launcher-cache.json").isFile());
    }

    @Test void taskbarIconIsReplacedWhenItChanged() throws Exception {
        File ico = new File(tmp, ".solvotra/app/solvotra.ico");
        ico.getParentFile().mkdirs();
        Files.write(ico.toPath(), "ancienne icône".getBytes("UTF-8"));
        frame = startMain(tmp);
        byte[] served = stubs.file("https://downloads.example/launcher/icone.ico");
        waitFor("icône remplacée", () -> java.util.Arrays.equals(served, read(ico)));
        assertFalse(new File(ico.getPath() + ".new").exists());
    }

    @Test void playInstallsEverythingThenRunsTheGame() throws Exception {
        File old = new File(tmp, "mods/Solvotra-1.0.jar");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        readyToPlay("");
        play();
        waitFor("partie terminée", () -> "Partie terminée".equals(playText(frame)));
        assertEquals("READY", state(frame));

        assertTrue(new File(tmp, "runtime/java8/jdk8u-remplacant-jre/bin/java").canExecute());
        assertTrue(new File(tmp, "versions/1.8.9/1.8.9.jar").isFile());
        assertTrue(new File(tmp, "natives/1.8.9/" + System.mapLibraryName("lwjgl")).isFile());
        assertTrue(new File(tmp, "libraries/net/minecraftforge/forge/1.8.9-11.15.1.2318-1.8.9/forge-1.8.9-11.15.1.2318-1.8.9.jar").isFile());
        assertArrayEquals(stubs.file("https://downloads.example/launcher/Solvotra.jar"), read(new File(tmp, "mods/Solvotra.jar")));
        assertFalse(old.exists(), "jar Solvotra qui n'est plus géré");
        assertTrue(new File(tmp, "optifine/OptiFine_1.8.9_HD_U_M5.jar").isFile());
        assertTrue(new File(tmp, "mods/OptiFine_1.8.9_HD_U_M5.jar").isFile());
        assertTrue(new String(read(new File(tmp, "options.txt")), "UTF-8").startsWith("lang:fr_FR"));
        assertTrue(new String(read(new File(tmp, "servers.dat")), "ISO-8859-1").contains("jeu.solvotra.example"));

        String log = String.join("\n", console());
        assertTrue(log.contains("] [INFO] Setting user: Bob"), log);
        assertTrue(log.contains("Found mod file Solvotra.jar"), log);
        assertTrue(log.contains("Found mod file OptiFine_1.8.9_HD_U_M5.jar"), log);
        assertTrue(log.contains("Connecting to mc.solvotra.example, 25570"), log);
        assertTrue(log.contains("Window size 1280x720"), log);
    }

    @Test void failedGameExitOpensTheConsole() throws Exception {
        readyToPlay("-Djava.library.path=" + new File(tmp, "vide"));
        play();
        waitFor("console ouverte", () -> top(frame) instanceof ConsoleOverlay);
        assertEquals("Le jeu s'est fermé sur une erreur (code 1)", playText(frame));
        assertEquals("READY", state(frame));
        assertTrue(String.join("\n", console()).contains("[ERROR] Can't load LWJGL natives"), console().toString());
    }

    @Test void repairRedownloadsACorruptedLibrary() throws Exception {
        readyToPlay("");
        play();
        waitFor("partie terminée", () -> "Partie terminée".equals(playText(frame)));
        File lib = new File(tmp, "libraries/com/mojang/netty/1.6/netty-1.6.jar");
        byte[] good = read(lib), bad = good.clone();
        bad[bad.length / 2] ^= 1; // même taille : seule la réparation le voit
        Files.write(lib.toPath(), bad);

        clickAt(frame, 38, 245); // rail : Réglages
        click(button(overlay(frame), "Réparer le jeu"), 5, 5);
        assertEquals("Réparation programmée", playText(frame));
        play();
        waitFor("partie terminée", () -> "Partie terminée".equals(playText(frame)));
        assertArrayEquals(good, read(lib));
    }
}
