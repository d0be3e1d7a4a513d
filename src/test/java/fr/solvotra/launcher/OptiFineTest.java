/*
 * Checks that OptiFine.apply finds an OptiFine jar in the Téléchargements folder under user.home
 * and copies it byte for byte into both optifine/ and mods/ of the game folder.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptiFineTest {
    @TempDir File tmp;

    @Test void playTakesOptiFineFromTheDownloadsFolder() throws Exception {
        File jar = new File(tmp, "maison/Téléchargements/preview_OptiFine_1.8.9_HD_U_M6_pre1.jar");
        jar.getParentFile().mkdirs();
        byte[] data = new byte[120000];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(data); // incompressible : le jar dépasse 100 ko
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("optifine/Config.class"));
            z.write(data);
        }
        File game = new File(tmp, "jeu");
        String home = System.getProperty("user.home");
        // user.home is redirected to the temporary folder and restored in finally, so other tests
        // in the same JVM see the real home.
        System.setProperty("user.home", new File(tmp, "maison").getPath());
        try {
            OptiFine.apply(game, true); // comme le fait Jouer
        } finally {
            System.setProperty("user.home", home);
        }
        byte[] expected = Files.readAllBytes(jar.toPath());
        assertArrayEquals(expected, Files.readAllBytes(new File(game, "optifine/" + jar.getName()).toPath()));
        assertArrayEquals(expected, Files.readAllBytes(new File(game, "mods/" + jar.getName()).toPath()));
    }
}
