/*
 * Builds small archives in memory and extracts them with JavaRuntime.untargz and
 * JavaRuntime.unzip. The tar test checks that Unix modes are kept and sizes are exact. It also
 * checks that a long-name entry supplies the next entry's path and that "../" entries land nowhere
 * outside the output directory. It then checks that extraction continues past a skipped entry.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaRuntimeTest {
    @TempDir File tmp;

    /** Un en-tête tar ustar minimal suivi des données et du bourrage. */
    static void entry(OutputStream o, String name, char type, String mode, byte[] data) throws IOException {
        // The ustar header fields used are the name at 0, the mode at 100, the octal size at 124
        // and the type flag at 156. Data is padded to a 512-byte boundary; for example, 1000 bytes
        // get 24 bytes of padding to reach 1024, and empty data gets none.
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, mode);
        put(h, 124, Long.toOctalString(data.length));
        h[156] = (byte) type;
        o.write(h);
        o.write(data);
        o.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] h, int off, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, off, b.length);
    }

    @Test void untargzKeepsModesLongNamesAndSkipsEscapes() throws Exception {
        // The name is 6 + 120 + 8 = 134 characters, more than the 100-byte name field holds.
        String longName = "jdk8u/" + "tres-long-".repeat(12) + "/release";
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // Type '5' is a directory and '0' a regular file; the modes are written both plain and
        // zero-padded.
        entry(tar, "jdk8u/bin", '5', "755", new byte[0]);
        entry(tar, "jdk8u/bin/java", '0', "0000755", "#!/bin/sh\n".getBytes());
        entry(tar, "jdk8u/lisez-moi", '0', "644", new byte[1000]);
        // The 'L' entry's data is the full path of the following entry, whose own header holds
        // only its first 99 characters.
        entry(tar, "././@LongLink", 'L', "644", longName.getBytes());
        entry(tar, longName.substring(0, 99), '0', "644", "8u\n".getBytes());
        entry(tar, "../evade", '0', "644", "non".getBytes());
        entry(tar, "jdk8u/apres", '0', "644", "fin".getBytes());
        // Two zero blocks mark the end of the archive.
        tar.write(new byte[1024]);
        File archive = new File(tmp, "jre.tar.gz");
        try (OutputStream o = new GZIPOutputStream(new FileOutputStream(archive))) { tar.writeTo(o); }

        File out = new File(tmp, "runtime");
        out.mkdirs();
        JavaRuntime.untargz(archive, out);
        // Mode 755 must give an executable file, while 644 must not.
        assertTrue(new File(out, "jdk8u/bin/java").canExecute());
        assertEquals(1000, new File(out, "jdk8u/lisez-moi").length());
        assertFalse(new File(out, "jdk8u/lisez-moi").canExecute());
        assertEquals("8u\n", Files.readString(new File(out, longName).toPath()));
        // The escape target would be in tmp, the parent of the output directory.
        assertFalse(new File(tmp, "evade").exists());
        // The entry after the refused one is still extracted, so skipping an entry does not stop
        // the loop.
        assertEquals("fin", Files.readString(new File(out, "jdk8u/apres").toPath()));
    }

    @Test void unzipSkipsEscapes() throws Exception {
        File archive = new File(tmp, "jre.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(archive))) {
            z.putNextEntry(new ZipEntry("jdk8u/bin/java.exe"));
            z.write("exe".getBytes());
            z.putNextEntry(new ZipEntry("../evade.txt"));
            z.write("non".getBytes());
        }
        File out = new File(tmp, "runtime");
        out.mkdirs();
        JavaRuntime.unzip(archive, out);
        assertEquals("exe", Files.readString(new File(out, "jdk8u/bin/java.exe").toPath()));
        // As with tar, "../evade.txt" must not appear beside the output directory.
        assertFalse(new File(tmp, "evade.txt").exists());
    }
}
