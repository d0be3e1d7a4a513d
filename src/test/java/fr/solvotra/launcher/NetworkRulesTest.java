/*
 * Checks download and server-address rules against a StubServer that is started once and shared by
 * every test, while each test gets its own temporary folder. Installer runs from a launcher.json
 * that lists one mod and is named through the solvotra.remoteFile property. JavaRuntime.ensure is
 * fed a truncated archive. ServerAddress.resolve is checked on three inputs.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import fr.solvotra.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Les règles des téléchargements et de l'adresse du serveur, face aux remplaçants (stubs/). */
class NetworkRulesTest {
    static StubServer stubs;
    @TempDir File dir;

    @BeforeAll static void up() throws Exception { stubs = StubServer.start(); }
    @AfterAll static void down() { stubs.stop(); }
    /**
     * Clearing the property keeps a later test from loading a launcher.json from a deleted
     * temporary folder.
     */
    @AfterEach void clear() { System.clearProperty("solvotra.remoteFile"); }

    /**
     * Listener that drops every status and progress report.
     */
    static final Installer.Listener QUIET = new Installer.Listener() {
        public void status(String msg) {}
        public void progress(double value, String detail) {}
    };

    /** Installe avec un launcher.json qui ne sert que ce mod. */
    private void install(String file, String sha1) throws Exception {
        // The JSON holds only file, sha1 and a fixed url. RemoteConfig.load reads it through the
        // property, and install's exception reaches the caller directly, which the assertThrows
        // calls rely on.
        File json = new File(dir, "launcher.json");
        Files.write(json.toPath(), ("{\"mods\":[{\"file\":\"" + file + "\",\"sha1\":\"" + sha1
                + "\",\"url\":\"https://downloads.example/launcher/Solvotra.jar\"}]}").getBytes("UTF-8"));
        System.setProperty("solvotra.remoteFile", json.getPath());
        new Installer(dir, RemoteConfig.load(dir), false, QUIET).install();
    }

    @Test void modWhoseSha1DiffersFailsUnlessACopyIsInstalled() throws Exception {
        String wrong = "0000000000000000000000000000000000000000";
        // A download that does not match the given SHA-1 must throw and leave neither the mod nor
        // its .part file behind.
        IOException e = assertThrows(IOException.class, () -> install("Solvotra.jar", wrong));
        assertEquals("Fichier corrompu : Solvotra.jar", e.getMessage());
        File mod = new File(dir, "mods/Solvotra.jar");
        assertFalse(mod.exists());
        assertFalse(new File(dir, "mods/Solvotra.jar.part").exists());

        // With a one-byte copy already in mods, the same mismatch no longer throws and the copy is
        // left untouched.
        Files.write(mod.toPath(), new byte[]{7});
        install("Solvotra.jar", wrong); // la copie en place sert au lancement
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(mod.toPath()));
    }

    @Test void modNameLeavingTheModsFolderIsRefused() {
        // ".." would point at the folder above mods, so it is refused by name.
        IOException e = assertThrows(IOException.class, () -> install("..", "ab"));
        assertEquals("Nom de fichier de mod invalide : ..", e.getMessage());
    }

    @Test void javaWhoseExtractionStoppedIsInstalledAgain() throws Exception {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        JavaRuntimeTest.entry(tar, "jdk8u/bin/java", '0', "755", "#!/bin/sh\n".getBytes());
        JavaRuntimeTest.entry(tar, "jdk8u/lib/rt.jar", '0', "644", new byte[4096]);
        ByteArrayOutputStream cut = new ByteArrayOutputStream();
        // In tar's 512-byte blocks, 2048 bytes cover the header and padded data of bin/java, the
        // header of rt.jar and 512 of its 4096 bytes.
        try (OutputStream o = new GZIPOutputStream(cut)) { o.write(tar.toByteArray(), 0, 2048); } // coupée dans rt.jar
        String api = "api.adoptium.net/v3/assets/latest/8/hotspot";
        stubs.files.put("api.adoptium.net/v3/binary/coupe.tar.gz", cut.toByteArray());
        stubs.files.put(api, ("[{\"binary\":{\"package\":{\"name\":\"coupe.tar.gz\",\"size\":0,"
                + "\"link\":\"https://api.adoptium.net/v3/binary/coupe.tar.gz\"}}}]").getBytes("UTF-8"));
        // The finally drops the truncated listing even if the assertion fails, so the second call
        // and later tests get the server's usual answer for that API.
        try {
            IOException e = assertThrows(IOException.class, () -> JavaRuntime.ensure(dir, QUIET));
            assertEquals("Archive tronquée", e.getMessage());
        } finally {
            stubs.files.remove(api);
        }
        // The second call must install again instead of accepting the half-extracted folder.
        assertEquals(new File(dir, "runtime/java8/jdk8u-remplacant-jre/bin/java"), JavaRuntime.ensure(dir, QUIET));
    }

    @Test void serverAddressFromPortThenDnsOverHttps() {
        // An explicit port is kept after trimming spaces. A bare name is looked up, and a name
        // with no answer falls back to port 25565.
        assertEquals("mc.example.org:25570", ServerAddress.resolve(" mc.example.org:25570 ").toString());
        assertEquals("mc.solvotra.example:25570", ServerAddress.resolve("jeu.solvotra.example").toString());
        assertEquals("inconnu.solvotra.example:25565", ServerAddress.resolve("inconnu.solvotra.example").toString());
    }
}
