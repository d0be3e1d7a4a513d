/*
 * Drives the launcher window as a player would, with no server reachable. Each test opens a
 * LauncherFrame on a temporary folder through the Ui helpers and waits until it is ready. It then
 * clicks fixed points and inspects the overlay that opens, the frame's fields and the files
 * written. Tests cover offline defaults, the cached config, news, dragging and minimising, sign-in
 * without a client id, account switching, the settings overlay and console log decoding. The frame
 * is kept in a field so it is disposed on the event thread after each test.
 */
package fr.solvotra.launcher.ui;

import static fr.solvotra.launcher.ui.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.solvotra.launcher.Account;
import fr.solvotra.launcher.Settings;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Le launcher tel que le joueur s'en sert, sans serveur : fenêtre sous Xvfb. */
class LauncherFrameTest {
    /**
     * Config with a version, a server and four news items, one of which has text instead of a tag.
     */
    static final String CONFIG = "{\"modVersion\":\"2.0.0\",\"server\":\"jeu.solvotra.test\",\"news\":["
            + "{\"title\":\"Un\",\"tag\":\"farm\"},{\"title\":\"Deux\",\"text\":\"Texte\"},"
            + "{\"title\":\"Trois\",\"tag\":\"mine\"},{\"title\":\"Quatre\",\"tag\":\"quete\"}]}";

    @TempDir File tmp;
    LauncherFrame frame;

    /**
     * Disposal runs on the event thread through edt. The property is cleared so the next test does
     * not read this test's launcher.json.
     */
    @AfterEach void close() throws Exception {
        System.clearProperty("solvotra.remoteFile");
        if (frame != null) edt(() -> { frame.dispose(); return null; });
    }

    LauncherFrame startMain() throws Exception {
        return frame = Ui.startMain(tmp);
    }

    private void write(String path, String text) throws Exception {
        File f = new File(tmp, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The token expires 3 600 000 ms, one hour, from now, so the account is not yet expired when
     * the window opens.
     */
    static Account account(String name, String uuid) {
        Account a = new Account();
        a.name = name; a.uuid = uuid; a.mcToken = "jeton-" + name; a.msRefresh = "r";
        a.mcExpires = System.currentTimeMillis() + 3600_000L;
        return a;
    }

    @Test void startsOfflineWithDefaults() throws Exception {
        LauncherFrame f = startMain();
        // startMain places the data folder at .solvotra inside the given folder and has written
        // the launcher log there before the window is ready.
        assertEquals(new File(tmp, ".solvotra"), f.dir);
        assertTrue(new File(f.dir, "logs/launcher.log").isFile());
        waitReady(f);
        // With nothing cached, modVersion is ? and the server is the built-in default.
        assertEquals("Hors ligne", playText(f));
        assertEquals("?", f.remote.modVersion());
        assertEquals("game-server.example", f.remote.server());
    }

    @Test void startsOfflineFromCachedConfig() throws Exception {
        write(".solvotra/launcher/launcher-cache.json", CONFIG);
        LauncherFrame f = startMain();
        waitReady(f);
        assertEquals("Hors ligne", playText(f));
        assertFalse(f.remote.online);
        assertEquals("2.0.0", f.remote.modVersion());
        assertEquals("jeu.solvotra.test", f.remote.server());
        // news is the frame's news panel, and its items list holds all four cached entries.
        assertEquals(4, ((List<?>) field(field(f, "news"), "items")).size());
    }

    @Test void newsFromRemoteFileOpenFromTileHeaderAndRail() throws Exception {
        write("launcher.json", CONFIG);
        System.setProperty("solvotra.remoteFile", new File(tmp, "launcher.json").getPath());
        // open takes the game folder directly, here tmp/jeu, which is where the cache is checked
        // at the end.
        frame = open(new File(tmp, "jeu"));
        waitReady(frame);
        assertEquals("Prêt à jouer", playText(frame));
        // Tuile 1, en-tête du bandeau, puis entrée 1 du rail.
        for (int[] p : new int[][]{{130, 580}, {200, 535}, {38, 185}}) {
            // Each point must open the news overlay with all four items. Waiting for it to leave
            // its parent keeps the next click from landing on it.
            clickAt(frame, p[0], p[1]);
            Overlay o = overlay(frame);
            assertTrue(o instanceof NewsOverlay, "nouveautés ouvertes depuis " + p[0] + "," + p[1]);
            Object items = parts(o, javax.swing.JComponent.class).stream()
                    .filter(c -> c.getClass().getSimpleName().equals("Items")).findFirst().get();
            assertEquals(4, ((List<?>) field(items, "items")).size());
            edt(() -> { o.close(); return null; });
            waitFor("fermée", () -> o.getParent() == null);
        }
        assertTrue(new File(tmp, "jeu/launcher/launcher-cache.json").isFile());
    }

    @Test void windowDragsByTopStripAndRailIconThenMinimises() throws Exception {
        frame = open(tmp);
        waitReady(frame);
        Robot robot = new Robot();
        robot.setAutoWaitForIdle(true);
        for (int[] grip : new int[][]{{500, 20}, {38, 40}}) { // bande du haut, puis icône du rail
            Point start = edt(frame::getLocation);
            // Press, two moves, then release: the window must end 30 px right and 20 px down from
            // its start, whichever grip was used.
            robot.mouseMove(start.x + grip[0], start.y + grip[1]);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseMove(start.x + grip[0] + 10, start.y + grip[1] + 5);
            robot.mouseMove(start.x + grip[0] + 30, start.y + grip[1] + 20);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Point moved = new Point(start.x + 30, start.y + 20);
            waitFor("fenêtre déplacée depuis " + grip[0] + "," + grip[1], () -> frame.getLocation().equals(moved));
        }
        // Clicking 72 px from the right edge of the top strip must set the ICONIFIED bit of the
        // extended state.
        clickAt(frame, LauncherFrame.W - 72, 20); // —
        assertTrue((edt(frame::getExtendedState) & Frame.ICONIFIED) != 0);
    }

    @Test void signInWithoutClientIdSaysSoon() throws Exception {
        frame = open(tmp);
        waitReady(frame);
        // With no account stored, the badge opens the login overlay, which shows an error instead
        // of a code.
        clickAt(frame, LauncherFrame.W - 60, 76); // pastille « Se connecter »
        Overlay o = overlay(frame);
        assertTrue(o instanceof LoginOverlay);
        assertTrue(((String) field(o, "error")).startsWith("La connexion Microsoft sera"));
        click(button(o, "Compris"), 5, 5);
        waitFor("fermée", () -> o.getParent() == null);
    }

    @Test void accountsSwitchRemoveAndAdd() throws Exception {
        // Bob is stored first and Alice second, before the window opens, so the overlay lists two
        // rows.
        Account.Store store = new Account.Store(tmp);
        store.put(account("Bob", "b"));
        store.put(account("Alice", "a"));
        frame = open(tmp);
        waitReady(frame);

        clickAt(frame, LauncherFrame.W - 60, 76);
        Overlay o = overlay(frame);
        assertTrue(o instanceof AccountsOverlay);
        List<javax.swing.JComponent> rows = rows(o);
        assertEquals(2, rows.size());
        // Choosing a row must close the overlay, save Bob as active and update the play button's
        // detail line.
        click(rows.get(1), 20, 20); // Bob devient actif
        waitFor("fermée", () -> o.getParent() == null);
        assertEquals("Bob", new Account.Store(tmp).active().name);
        assertEquals("Connecté en tant que Bob", field(field(frame, "play"), "detail"));

        clickAt(frame, LauncherFrame.W - 60, 76);
        Overlay o2 = overlay(frame);
        javax.swing.JComponent alice = rows(o2).get(1);
        // The ✕ sits near the row's right edge. Removing Alice leaves Bob as the only saved
        // account.
        click(alice, alice.getWidth() - 20, 20); // ✕ d'Alice
        waitFor("fermée", () -> o2.getParent() == null);
        List<Account> saved = new Account.Store(tmp).accounts;
        assertEquals(1, saved.size());
        assertEquals("Bob", saved.get(0).name);

        clickAt(frame, LauncherFrame.W - 60, 76);
        Overlay o3 = overlay(frame);
        click(button(o3, "+  Ajouter un compte Microsoft"), 5, 5);
        waitFor("connexion ouverte", () -> top(frame) instanceof LoginOverlay);
    }

    /**
     * Keeps only the components whose class is named Row.
     */
    private static List<javax.swing.JComponent> rows(Overlay o) {
        List<javax.swing.JComponent> rows = parts(o, javax.swing.JComponent.class);
        rows.removeIf(c -> !c.getClass().getSimpleName().equals("Row"));
        return rows;
    }

    @Test void settingsChangedInOverlayAreSaved() throws Exception {
        frame = open(tmp);
        waitReady(frame);
        clickAt(frame, 38, 245); // rail : Réglages
        Overlay o = overlay(frame);
        assertTrue(o instanceof SettingsOverlay);
        // The first toggle is expected to drive fullscreen and the fifth showConsole. Both are
        // compared with their values from before the clicks.
        List<Widgets.Toggle> toggles = parts(o, Widgets.Toggle.class);
        assertEquals(5, toggles.size());
        boolean fullscreen = frame.settings.fullscreen, console = frame.settings.showConsole;
        click(toggles.get(0), 10, 10);
        click(toggles.get(4), 10, 10);
        Widgets.RamSlider ram = parts(o, Widgets.RamSlider.class).get(0);
        click(ram, 8, 10); // tout à gauche : 1 Go
        // Spaces around the Java arguments must be trimmed when saved.
        edt(() -> { parts(o, JTextField.class).get(0).setText(" -XX:+UseG1GC "); return null; });
        // button with null picks the card's close button. Closing is what must save, since
        // Settings.load reads the file right after.
        click(button(o, null), 5, 5); // ✕ de la carte
        waitFor("fermée", () -> o.getParent() == null);

        Settings saved = Settings.load(tmp);
        assertEquals(!fullscreen, saved.fullscreen);
        assertEquals(!console, saved.showConsole);
        assertEquals(1024, saved.ramMo);
        assertEquals("-XX:+UseG1GC", saved.javaArgs);
    }

    @Test void consoleShowsDecodedGameLog() throws Exception {
        frame = open(tmp);
        waitReady(frame);
        clickAt(frame, 38, 305); // rail : Console
        Overlay o = overlay(frame);
        assertTrue(o instanceof ConsoleOverlay);
        // Two log4j events and a raw line: the WARN event has a one-line message and the ERROR
        // event a two-line one.
        for (String l : new String[]{
                "<log4j:Event logger=\"client\" timestamp=\"1700000000000\" level=\"WARN\" thread=\"main\">",
                "  <log4j:Message><![CDATA[Setting user: Bob]]></log4j:Message>",
                "</log4j:Event>",
                "<log4j:Event logger=\"client\" timestamp=\"1700000001000\" level=\"ERROR\" thread=\"main\">",
                "  <log4j:Message><![CDATA[première ligne",
                "seconde ligne]]></log4j:Message>",
                "</log4j:Event>",
                "texte brut"})
            frame.console.feed(l);
        JTextArea area = parts(o, JTextArea.class).get(0);
        waitFor("journal affiché", () -> area.getText().contains("texte brut"));
        String text = area.getText();
        // Each decoded line is a time, the level in brackets and the message. Every line of a
        // multi-line message gets its own prefix, and raw text passes through unchanged.
        assertTrue(text.matches("(?s).*\\[\\d\\d:\\d\\d:\\d\\d\\] \\[WARN\\] Setting user: Bob\n.*"), text);
        assertTrue(text.matches("(?s).*\\] \\[ERROR\\] première ligne\n\\[\\d\\d:\\d\\d:\\d\\d\\] \\[ERROR\\] seconde ligne\ntexte brut\n"), text);
        assertFalse(text.contains("log4j"));
        // Four lines in all: one WARN, two ERROR and the raw line.
        assertEquals(4, frame.console.snapshot().size());
        click(button(o, "Copier tout"), 5, 5);
        // Copier tout must put exactly the shown text on the system clipboard.
        assertEquals(text, java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(java.awt.datatransfer.DataFlavor.stringFlavor));
    }
}
