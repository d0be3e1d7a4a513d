/*
 * Settings.load reads launcher/reglages.json under the given folder. These tests check how it
 * repairs bad values and what it falls back to.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @TempDir File dir;

    private void write(String json) throws Exception {
        File f = new File(dir, "launcher/reglages.json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes("UTF-8"));
    }

    @Test void loadClampsRamAndNullArgumentsThenSavesBack() throws Exception {
        // 512 MB is raised to 1024 and a null javaArgs becomes an empty string, while fullscreen
        // keeps its value.
        write("{\"ramMo\": 512, \"javaArgs\": null, \"fullscreen\": true}");
        Settings s = Settings.load(dir);
        assertEquals(1024, s.ramMo);
        assertEquals("", s.javaArgs);
        assertTrue(s.fullscreen);
        s.ramMo = 6144;
        s.save();
        assertEquals(6144, Settings.load(dir).ramMo);
    }

    @Test void corruptedOrMissingFileGivesDefaults() throws Exception {
        assertEquals(Settings.defaultRam(), Settings.load(dir).ramMo);
        // Malformed JSON gives the same defaults as a missing file, with joinServer on.
        write("{ pas du json");
        Settings s = Settings.load(dir);
        assertTrue(s.joinServer);
        assertEquals(Settings.defaultRam(), s.ramMo);
    }
}
