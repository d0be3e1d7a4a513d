/*
 * Each test writes launcher.json into the temporary folder, points solvotra.remoteFile at it and
 * calls RemoteConfig.load on that folder.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteConfigTest {
    @TempDir File dir;

    @AfterEach void clear() { System.clearProperty("solvotra.remoteFile"); }

    private RemoteConfig load(String json) throws Exception {
        File f = new File(dir, "launcher.json");
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        System.setProperty("solvotra.remoteFile", f.getPath());
        return RemoteConfig.load(dir);
    }

    /**
     * Of four entries only the first survives. A slash or a backslash in file drops the entry, as
     * does a missing url. The doubly escaped Java text reaches the JSON value as a single
     * backslash.
     */
    @Test void modsDropPathsAndIncompleteEntries() throws Exception {
        List<RemoteConfig.Mod> mods = load("{\"mods\":["
                + "{\"file\":\"Solvotra.jar\",\"url\":\"https://d.test/S.jar\",\"sha1\":\"ab\",\"size\":12},"
                + "{\"file\":\"sub/a.jar\",\"url\":\"https://d.test/a.jar\"},"
                + "{\"file\":\"sub\\\\b.jar\",\"url\":\"https://d.test/b.jar\"},"
                + "{\"file\":\"sans-url.jar\"}]}").mods();
        assertEquals(1, mods.size());
        assertEquals("Solvotra.jar", mods.get(0).file);
        assertEquals(12, mods.get(0).size);
    }

    /**
     * When every entry is refused, mods falls back to a single Solvotra.jar with no sha1.
     */
    @Test void allRejectedFallsBackToSolvotraJar() throws Exception {
        List<RemoteConfig.Mod> mods = load("{\"mods\":[{\"file\":\"../x.jar\",\"url\":\"u\"}]}").mods();
        assertEquals(1, mods.size());
        assertEquals("Solvotra.jar", mods.get(0).file);
        assertNull(mods.get(0).sha1);
    }

    @Test void textThatIsNotJsonKeepsTheCache() throws Exception {
        // The first load succeeds and leaves a cache in the same folder. The HTML answer then
        // marks the config offline, while modVersion still comes from that cache.
        assertTrue(load("{\"modVersion\":\"2.0.0\"}").online);
        RemoteConfig bad = load("<html>panne</html>");
        assertFalse(bad.online);
        assertEquals("2.0.0", bad.modVersion());
    }
}
