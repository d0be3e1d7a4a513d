/*
 * Resolves a java executable for launching the game and, when none is available, fetches and
 * unpacks a Java 8 runtime. ensure tries, in order, the system property, the current JVM, and a
 * cached install located by find under runtime/java8. Only if all of these fail does it query the
 * Adoptium API, download the archive and check its checksum when one is given. It then extracts
 * the archive with unzip for .zip packages or otherwise untargz, a small tar reader over gzip;
 * both write entries through copy. javaIn supplies the platform-specific binary path used by every
 * lookup, and deleteTree empties the side folder before extraction and the target before the
 * extracted runtime is moved in.
 */
package fr.solvotra.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Picks the Java binary used to launch the game. The "solvotra.java" system property
 * overrides the choice; otherwise the running JVM is used when it is Java 8. If not,
 * a private Java 8 is downloaded from Adoptium once and reused from the runtime folder.
 */
public final class JavaRuntime {

    private JavaRuntime() { }

    static boolean windows() {
        return Config.osName().equals("windows");
    }

    /**
     * Builds the expected path only and does not check it, so callers must test isFile. On Windows
     * javaw.exe is preferred when present, falling back to java.exe.
     */
    static File javaIn(File home) {
        File bin = new File(home, "bin");
        if (windows()) {
            File w = new File(bin, "javaw.exe");
            return w.isFile() ? w : new File(bin, "java.exe");
        }
        return new File(bin, "java");
    }

    public static File ensure(File dir, Installer.Listener listener) throws IOException {
        String override = System.getProperty("solvotra.java");
        // The override path is returned as given, without checking that the file exists.
        if (override != null) {
            return new File(override);
        }
        // Java 8 reports its specification version as "1.8", so any other value skips straight to
        // the cached or downloaded runtime.
        if ("1.8".equals(System.getProperty("java.specification.version"))) {
            File current = javaIn(new File(System.getProperty("java.home")));
            if (current.isFile()) return current;
        }
        File runtime = new File(dir, "runtime/java8");
        File cached = find(runtime);
        if (cached != null) return cached;

        listener.status("Téléchargement de Java 8 (une seule fois)…");
        String os = Config.osName().equals("osx") ? "mac" : Config.osName();
        // Only non-mac aarch64 hosts request aarch64; every other case, including all macs, asks
        // for x64.
        String arch = System.getProperty("os.arch").contains("aarch64")
            && !os.equals("mac") ? "aarch64" : "x64";
        String api = "https://api.adoptium.net/v3/assets/latest/8/hotspot?image_type=jre"
            + "&os=" + os + "&architecture=" + arch + "&vendor=eclipse";
        JsonArray assets = new JsonParser().parse(Http.get(api)).getAsJsonArray();
        if (assets.size() == 0) {
            throw new IOException("Java 8 introuvable pour ce système");
        }
        // Only the first asset returned is used.
        JsonObject binary = assets.get(0).getAsJsonObject().getAsJsonObject("binary");
        JsonObject pkg = binary.getAsJsonObject("package");
        String name = pkg.get("name").getAsString();
        pkg.get("size").getAsLong();
        File archive = new File(dir, "runtime/" + name);
        Http.download(pkg.get("link").getAsString(), archive, null, null);
        String sha = pkg.has("checksum") ? pkg.get("checksum").getAsString() : null;
        // The check is skipped when the API gives no checksum; on mismatch the archive is deleted
        // so the next attempt downloads it again.
        if (sha != null && !sha.equalsIgnoreCase(Http.hash(archive, "SHA-256"))) {
            archive.delete();
            throw new IOException("Java 8 téléchargé corrompu, réessaie");
        }
        listener.status("Installation de Java 8…");
        // The archive is extracted into a wiped side folder that replaces the runtime folder only
        // once it is complete, so an interrupted extraction never looks installed and find, run
        // afterwards, only sees the freshly extracted layout.
        File part = new File(dir, "runtime/java8.part");
        deleteTree(part);
        part.mkdirs();
        if (name.endsWith(".zip")) {
            unzip(archive, part);
        } else {
            untargz(archive, part);
        }
        archive.delete();
        deleteTree(runtime);
        part.renameTo(runtime);
        File installed = find(runtime);
        if (installed == null) {
            throw new IOException("Installation de Java 8 ratée");
        }
        installed.setExecutable(true);
        return installed;
    }

    /**
     * Searches the folder itself, then each direct child, then each child's Contents/Home, and
     * goes no deeper; returns null if nothing matches.
     */
    private static File find(File dir) {
        if (!dir.isDirectory()) return null;
        File direct = javaIn(dir);
        if (direct.isFile()) return direct;
        File[] children = dir.listFiles();
        if (children == null) return null;
        for (File child : children) {
            File c = javaIn(child);
            if (c.isFile()) return c;
            // macOS archives keep the JRE inside a Contents/Home subtree.
            File mac = javaIn(new File(child, "Contents/Home"));
            if (mac.isFile()) return mac;
        }
        return null;
    }

    static void unzip(File archive, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(
            new BufferedInputStream(new FileInputStream(archive)));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entries whose names contain ".." are skipped and never written.
                if (entry.getName().contains("..")) continue;
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                // A size of -1 makes copy read until the zip stream ends the current entry.
                copy(in, out, -1);
            }
        } finally {
            in.close();
        }
    }

    static void untargz(File archive, File dir) throws IOException {
        InputStream in = new BufferedInputStream(
            new GZIPInputStream(new FileInputStream(archive)));
        try {
            byte[] header = new byte[512];
            String longName = null;
            // Reading stops on a short final block as well as on the all-zero end marker.
            while (readFully(in, header) >= 512) {
                boolean empty = true;
                for (byte b : header) {
                    if (b != 0) { empty = false; break; }
                }
                if (empty) return; // end-of-archive block
                String name = cstr(header, 0, 100);
                String prefix = cstr(header, 345, 155);
                if (!prefix.isEmpty()) name = prefix + "/" + name;
                // Tar numeric fields are octal text: size is the 12 bytes at offset 124, mode the
                // 8 bytes at 100, and blank fields become 0 and 644.
                long size = Long.parseLong(
                    cstr(header, 124, 12).trim().isEmpty() ? "0" : cstr(header, 124, 12).trim(), 8);
                int mode = Integer.parseInt(
                    cstr(header, 100, 8).trim().isEmpty() ? "644" : cstr(header, 100, 8).trim(), 8);
                char type = (char) header[156];
                // The data of an 'L' entry is the full name of the next entry; it is kept in
                // longName and replaces that entry's header name.
                if (type == 'L') { // GNU long name
                    byte[] buf = new byte[(int) size];
                    readFully(in, buf);
                    skip(in, pad(size));
                    longName = cstr(buf, 0, buf.length);
                    continue;
                }
                if (longName != null) {
                    name = longName;
                    longName = null;
                }
                if (name.contains("..")) {
                    // Skipped entries still have their data and padding consumed so that the next
                    // read lands on a header.
                    skip(in, size + pad(size));
                    continue;
                }
                File out = new File(dir, name);
                if (type == '5') {
                    out.mkdirs();
                } else if (type == '0' || type == 0) {
                    out.getParentFile().mkdirs();
                    copy(in, out, size);
                    skip(in, pad(size));
                    // Any execute bit sets the flag: mode 0755 & 0111 gives 0111, which is
                    // non-zero.
                    if ((mode & 0111) != 0) out.setExecutable(true);
                } else {
                    skip(in, size + pad(size));
                }
            }
        } finally {
            in.close();
        }
    }

    private static long pad(long size) {
        // Rounds an entry up to the next 512-byte block: size 1000 gives 488 % 512 = 488, 512 -
        // 488 = 24; size 1024 gives 512 % 512 = 0.
        return (512 - size % 512) % 512;
    }

    private static String cstr(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, Charset.forName("UTF-8"));
    }

    /**
     * Returns fewer bytes than requested only when the stream ends.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int got = 0;
        while (got < buf.length) {
            int n = in.read(buf, got, buf.length - got);
            if (n < 0) break;
            got += n;
        }
        return got;
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            // When skip makes no progress, one byte is read instead; end of stream ends the loop
            // quietly.
            if (s <= 0) {
                if (in.read() < 0) return;
                n--;
            } else {
                n -= s;
            }
        }
    }

    private static void copy(InputStream in, File out, long size) throws IOException {
        FileOutputStream fos = new FileOutputStream(out);
        byte[] buf = new byte[32768];
        try {
            // With a known size, exactly that many bytes are read, and the tar padding is left in
            // the stream for the caller to skip.
            if (size < 0) {
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            } else {
                long left = size;
                while (left > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    // A stream that ends before the declared size throws instead of leaving a
                    // short file unnoticed.
                    if (n < 0) throw new IOException("Archive tronquée");
                    fos.write(buf, 0, n);
                    left -= n;
                }
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a directory that is
     * not empty.
     */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }
}
