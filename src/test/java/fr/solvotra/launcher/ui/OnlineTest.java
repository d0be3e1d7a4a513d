/*
 * Runs the launcher against a StubServer started once for the class, for everything that needs
 * servers or the game. That covers the online start, the icon update, a full install and game run,
 * a failed run, repair, closing during play, sign-in by code and by browser, session renewal, the
 * player head and sign-in errors. The server's owners set decides whether Joueur owns the game,
 * and it is emptied after each test. readyToPlay stores an account and settings before opening the
 * window, and play clicks the play button.
 */
package fr.solvotra.launcher.ui;

import static fr.solvotra.launcher.ui.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.solvotra.launcher.Account;
import fr.solvotra.launcher.Http;
import fr.solvotra.launcher.MicrosoftAuth;
import fr.solvotra.launcher.Settings;
import fr.solvotra.stubs.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Les travaux qui passent par les serveurs et le jeu : leurs remplaçants (stubs/) tournent ici. */
class OnlineTest {
    /**
     * Client id accepted by the sign-in flow. The id inconnu is refused in
     * signInErrorsAreExplained.
     */
    static final String CLIENT = "solvotra-remplacant";
    static StubServer stubs;
    @TempDir File tmp;
    LauncherFrame frame;

    @BeforeAll static void up() throws Exception { stubs = StubServer.start(); }
    @AfterAll static void down() { stubs.stop(); }

    @AfterEach void close() throws Exception {
        stubs.owners.clear();
        if (frame != null) edt(() -> { frame.dispose(); return null; });
    }

    static byte[] read(File f) {
        // Returns null while the file does not exist and turns IOException unchecked, so the
        // method can sit inside waitFor conditions.
        try { return f.isFile() ? Files.readAllBytes(f.toPath()) : null; } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Ce compte enregistré et actif, fenêtre gardée au lancement, puis la fenêtre ouverte et prête. */
    private LauncherFrame readyToPlay(Account account, String javaArgs) throws Exception {
        new Account.Store(tmp).put(account);
        Settings s = Settings.load(tmp);
        // Keeping the window open at launch lets the tests read its state after the game ends.
        s.closeOnLaunch = false;
        s.javaArgs = javaArgs;
        s.save();
        frame = open(tmp);
        waitReady(frame);
        assertEquals("Prêt à jouer", playText(frame));
        return frame;
    }

    private void play() throws Exception {
        // The button must already be WORKING when the click returns.
        click((java.awt.Component) field(frame, "play"), 40, 100);
        assertEquals("WORKING", state(frame));
    }

    private List<String> console() { return frame.console.snapshot(); }

    @Test void startsOnline() throws Exception {
        // Without solvotra.remoteFile the config comes from the server: version 2.1.0, its server
        // name and four news items, with a cache written under .solvotra.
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
        // An outdated icon is written first. The launcher must replace it with the served bytes
        // and leave no .new file.
        Files.write(ico.toPath(), "ancienne icône".getBytes("UTF-8"));
        frame = startMain(tmp);
        byte[] served = stubs.file("https://downloads.example/launcher/icone.ico");
        waitFor("icône remplacée", () -> java.util.Arrays.equals(served, read(ico)));
        assertFalse(new File(ico.getPath() + ".new").exists());
    }

    @Test void playInstallsEverythingThenRunsTheGame() throws Exception {
        File old = new File(tmp, "mods/Solvotra-1.0.jar");
        old.getParentFile().mkdirs();
        // An older Solvotra jar that the config no longer lists must be deleted by the install.
        Files.write(old.toPath(), new byte[]{1});
        readyToPlay(LauncherFrameTest.account("Bob", "b0b"), "");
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
        // servers.dat is decoded as ISO-8859-1 only to search its bytes for the host name.
        assertTrue(new String(read(new File(tmp, "servers.dat")), "ISO-8859-1").contains("jeu.solvotra.example"));

        String log = String.join("\n", console());
        assertTrue(log.contains("] [INFO] Setting user: Bob"), log);
        assertTrue(log.contains("Found mod file Solvotra.jar"), log);
        assertTrue(log.contains("Found mod file OptiFine_1.8.9_HD_U_M5.jar"), log);
        // The configured jeu.solvotra.example is resolved before launch, so the game connects to
        // mc.solvotra.example on port 25570.
        assertTrue(log.contains("Connecting to mc.solvotra.example, 25570"), log);
        assertTrue(log.contains("Window size 1280x720"), log);
    }

    @Test void failedGameExitOpensTheConsole() throws Exception {
        // java.library.path points at tmp/vide, which holds no natives, so LWJGL fails to load,
        // the game exits with code 1 and the console opens.
        readyToPlay(LauncherFrameTest.account("Bob", "b0b"), "-Djava.library.path=" + new File(tmp, "vide"));
        play();
        waitFor("console ouverte", () -> top(frame) instanceof ConsoleOverlay);
        assertEquals("Le jeu s'est fermé sur une erreur (code 1)", playText(frame));
        assertEquals("READY", state(frame));
        assertTrue(String.join("\n", console()).contains("[ERROR] Can't load LWJGL natives"), console().toString());
    }

    @Test void repairRedownloadsACorruptedLibrary() throws Exception {
        readyToPlay(LauncherFrameTest.account("Bob", "b0b"), "");
        play();
        waitFor("partie terminée", () -> "Partie terminée".equals(playText(frame)));
        File lib = new File(tmp, "libraries/com/mojang/netty/1.6/netty-1.6.jar");
        byte[] good = read(lib), bad = good.clone();
        bad[bad.length / 2] ^= 1; // même taille : seule la réparation le voit
        Files.write(lib.toPath(), bad);

        clickAt(frame, 38, 245); // rail : Réglages
        click(button(overlay(frame), "Réparer le jeu"), 5, 5);
        // Repair is only scheduled here and is carried out by the next play, which must restore
        // the original bytes.
        assertEquals("Réparation programmée", playText(frame));
        play();
        waitFor("partie terminée", () -> "Partie terminée".equals(playText(frame)));
        assertArrayEquals(good, read(lib));
    }

    @Test void closeWhileTheGameRunsOnlyHidesTheWindow() throws Exception {
        File slowJava = new File(tmp, "java-lent");
        // The script delays the real java by 3 s, leaving time to see RUNNING and click ✕ before
        // the game ends.
        Files.write(slowJava.toPath(), ("#!/bin/sh\nsleep 3\nexec '" + System.getProperty("java.home")
                + "/bin/java' \"$@\"\n").getBytes("UTF-8"));
        slowJava.setExecutable(true);
        // solvotra.java is cleared in finally so later tests use the normal runtime.
        System.setProperty("solvotra.java", slowJava.getPath());
        try {
            readyToPlay(LauncherFrameTest.account("Bob", "b0b"), "");
            play();
            waitFor("jeu lancé", () -> "RUNNING".equals(state(frame)));
            clickAt(frame, LauncherFrame.W - 24, 20); // ✕
            // Closing while RUNNING only hides the window, and the game still runs to its end.
            assertFalse(edt(frame::isVisible));
            waitFor("partie terminée", () -> "Partie terminée".equals(playText(frame)));
        } finally {
            System.clearProperty("solvotra.java");
        }
    }

    // ---------- connexion : le joueur du remplaçant, « Joueur », n'a le jeu que si le test le lui donne

    /** La page de saisie du code de Microsoft : le pas du joueur. */
    private static void enterCode(String code) throws IOException {
        // Requests Microsoft's code page with the code, standing in for the player typing it.
        Http.get("https://www.microsoft.com/link?otc=" + code);
    }

    /** Le pas du navigateur : suivre la redirection d'authorize vers le petit serveur du launcher. */
    private static void follow(String url) {
        try {
            // Redirects are not followed, so the Location header, which holds the launcher's local
            // address, can be requested directly with Http.get.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            Http.get(c.getHeaderField("Location"));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** Joueur connecté par code, comme LoginOverlay le fait. */
    private static Account signIn() throws Exception {
        // Starts a device code flow, enters its code, then polls with a cancel check that always
        // answers false.
        MicrosoftAuth.DeviceCode dc = MicrosoftAuth.start(CLIENT);
        enterCode(dc.userCode);
        return MicrosoftAuth.poll(CLIENT, dc, () -> false);
    }

    /** JOUER sans compte ouvre la connexion, qui affiche son code. */
    private LoginOverlay login() throws Exception {
        frame = open(tmp);
        waitReady(frame);
        // With no account stored, play opens the login overlay, and its code field fills in once
        // the flow has started.
        click((java.awt.Component) field(frame, "play"), 40, 100);
        LoginOverlay login = (LoginOverlay) overlay(frame);
        waitFor("code affiché", () -> field(login, "code") != null);
        return login;
    }

    private LoginOverlay codeEntered() throws Exception {
        LoginOverlay login = login();
        // The code is read on the event thread before being entered.
        enterCode(edt(() -> (String) field(login, "code")));
        return login;
    }

    @Test void deviceCodeSignInStoresTheAccount() throws Exception {
        // Joueur must own the game for the sign-in to succeed. The account becomes active both in
        // the frame and in the store on disk.
        stubs.owners.add("Joueur");
        LoginOverlay login = codeEntered();
        waitFor("bienvenue", () -> "Bienvenue Joueur !".equals(field(login, "message")));
        assertEquals("Joueur", edt(() -> frame.accounts.active().name));
        assertEquals("Joueur", new Account.Store(tmp).active().name);
    }

    @Test void deviceCodeSignInIsRefusedWithoutTheGame() throws Exception {
        // Without an owner the sign-in is refused with an explanation, Réessayer is shown and no
        // account is stored.
        LoginOverlay login = codeEntered();
        waitFor("refus", () -> field(login, "error") != null);
        assertEquals("Ce compte Microsoft ne possède pas Minecraft Java Edition.", edt(() -> field(login, "error")));
        assertTrue(edt(() -> button(login, "Réessayer").isVisible()));
        assertNull(new Account.Store(tmp).active());
    }

    @Test void browserSignInStoresTheAccount() throws Exception {
        stubs.owners.add("Joueur");
        LoginOverlay login = login();
        click(button(login, "Connexion par e-mail (sans code)"), 5, 5);
        waitFor("page de connexion", () -> field(login, "authUrl") != null);
        String url = edt(() -> (String) field(login, "authUrl"));
        // The redirect address is URL-encoded in authUrl, so the port follows localhost%3A. For
        // example, ...localhost%3A51234 yields 51234.
        Matcher port = Pattern.compile("localhost%3A(\\d+)").matcher(url);
        assertTrue(port.find(), url);
        // Le navigateur ouvre d'avance une connexion au petit serveur, sans rien y envoyer.
        try (Socket idle = new Socket("127.0.0.1", Integer.parseInt(port.group(1)))) {
            // The welcome must arrive while the idle socket is still open, so the local server
            // must not wait on that connection before answering the redirect.
            follow(url);
            waitFor("bienvenue", () -> "Bienvenue Joueur !".equals(field(login, "message")));
        }
        assertEquals("Joueur", new Account.Store(tmp).active().name);
    }

    @Test void expiredSessionIsRenewedAtStartAndBeforePlaying() throws Exception {
        stubs.owners.add("Joueur");
        // An account with its expiry set to 0 must be renewed as the window opens, giving a new
        // token.
        Account signed = signIn();
        signed.mcExpires = 0;
        readyToPlay(signed, "");
        Account atStart = edt(() -> frame.accounts.active());
        assertNotEquals(signed.mcToken, atStart.mcToken);
        assertFalse(atStart.expired());

        // Expiring the frame's own account object again forces a second renewal just before the
        // game starts, and the store then holds that newer token.
        atStart.mcExpires = 0;
        play();
        waitFor("partie terminée", () -> "Partie terminée".equals(playText(frame)));
        Account beforePlay = new Account.Store(tmp).active();
        assertNotEquals(atStart.mcToken, beforePlay.mcToken);
        assertFalse(beforePlay.expired());
        assertTrue(String.join("\n", console()).contains("Setting user: Joueur"), console().toString());
    }

    @Test void refusedRenewalOpensTheSignIn() throws Exception {
        Account bob = LauncherFrameTest.account("Bob", "b0b"); // jeton de renouvellement inconnu du remplaçant
        bob.mcExpires = 0;
        readyToPlay(bob, "");
        play();
        waitFor("connexion ouverte", () -> top(frame) instanceof LoginOverlay);
        // The refusal leaves the button READY with a message asking the player to sign in again.
        assertEquals("Ta session a expiré : reconnecte-toi.", playText(frame));
        assertEquals("READY", state(frame));
    }

    @Test void playerHeadIsCutFromTheServedSkin() throws Exception {
        stubs.owners.add("Joueur");
        Account joueur = signIn();
        new Account.Store(tmp).put(joueur);
        frame = open(tmp);
        waitFor("tête", () -> field(frame, "head") != null);
        BufferedImage head = edt(() -> (BufferedImage) field(frame, "head"));
        BufferedImage skin = ImageIO.read(new ByteArrayInputStream(stubs.file(joueur.skinUrl)));
        // The 8×8 head must equal the skin pixels at x 8 to 15 and y 8 to 15, and a copy must be
        // saved under launcher/tetes by uuid.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) assertEquals(skin.getRGB(8 + x, 8 + y), head.getRGB(x, y));
        assertTrue(new File(tmp, "launcher/tetes/" + joueur.uuid + ".png").isFile());
    }

    @Test void signInErrorsAreExplained() {
        // An unknown client id gets the message that points at clientId in launcher.json.
        IOException e = assertThrows(MicrosoftAuth.AuthException.class, () -> MicrosoftAuth.start("inconnu"));
        assertEquals("Identifiant d'application Microsoft invalide (vérifie le clientId dans launcher.json).", e.getMessage());
        // Une demande altérée en route : le vérificateur PKCE du launcher ne répond plus au défi reçu.
        e = assertThrows(MicrosoftAuth.AuthException.class, () -> MicrosoftAuth.loginViaBrowser(CLIENT, () -> false,
                url -> new Thread(() -> follow(url.replaceFirst("code_challenge=[^&]+", "code_challenge=autre"))).start()));
        // The altered URL is followed on its own thread so loginViaBrowser can go on serving. The
        // resulting error must begin with AADSTS501481.
        assertTrue(e.getMessage().startsWith("AADSTS501481"), e.getMessage());
    }
}
