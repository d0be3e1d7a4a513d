/*
 * Stand-in (stubs/) for Adoptium's assets API (api.adoptium.net): for any os and architecture, one
 * Java 8 package whose archive (.tar.gz, or .zip for windows) holds <folder>/bin/java, a script
 * that runs this machine's own java. Archives are built on first request, and the size and
 * SHA-256 announced are those of their bytes.
 */
package fr.solvotra.stubs;

import static fr.solvotra.stubs.StubServer.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Adoptium {
    static final String FOLDER = "jdk8u-remplacant-jre";
    private final Map<String, byte[]> archives = new ConcurrentHashMap<>();

    Adoptium(StubServer s) {
        s.sites.put("api.adoptium.net", (ex, path, query) -> {
            // Query parameters other than os and architecture, such as image_type, are ignored,
            // and the reply always lists one jre package, whereas the real assets API filters on
            // them.
            if (path.equals("/v3/assets/latest/8/hotspot")) {
                String os = query.getOrDefault("os", "linux"), arch = query.getOrDefault("architecture", "x64");
                String name = "OpenJDK8U-jre_" + arch + "_" + os + "_remplacant" + (os.equals("windows") ? ".zip" : ".tar.gz");
                byte[] body = archive(name);
                return Reply.json(200, "[{\"binary\":{\"os\":" + q(os) + ",\"architecture\":" + q(arch)
                        + ",\"image_type\":\"jre\",\"package\":{\"name\":" + q(name)
                        + ",\"link\":" + q("https://api.adoptium.net/v3/binary/" + name) + ",\"size\":" + body.length
                        + ",\"checksum\":" + q(hex("SHA-256", body)) + "}}}]");
            }
            if (path.startsWith("/v3/binary/")) return Reply.ok("application/octet-stream", archive(path.substring(11)));
            return null;
        });
    }

    private byte[] archive(String name) throws IOException {
        byte[] known = archives.get(name);
        if (known != null) return known;
        // bin/java is a shell script that execs the running JVM's java, not a JRE binary, even in
        // the .zip for windows, where a real Adoptium JRE holds bin/java.exe.
        byte[] script = ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' \"$@\"\n")
                .getBytes(StandardCharsets.UTF_8);
        String entry = FOLDER + "/bin/java";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (name.endsWith(".zip")) {
            try (ZipOutputStream zip = new ZipOutputStream(buf)) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(script);
            }
        } else {
            try (OutputStream gz = new GZIPOutputStream(buf)) {
                gz.write(tarHeader(entry, script.length));
                gz.write(script);
                gz.write(new byte[(512 - script.length % 512) % 512 + 1024]); // fin de l'archive
            }
        }
        archives.putIfAbsent(name, buf.toByteArray());
        return archives.get(name);
    }

    /** A ustar header of a regular file with mode 0755. */
    private static byte[] tarHeader(String name, long size) {
        byte[] h = new byte[512];
        field(h, 0, name);
        field(h, 100, "0000755");
        field(h, 108, "0000000");
        field(h, 116, "0000000");
        field(h, 124, String.format("%011o", size));
        field(h, 136, String.format("%011o", System.currentTimeMillis() / 1000));
        h[156] = '0';
        field(h, 257, "ustar");
        field(h, 263, "00");
        for (int i = 148; i < 156; i++) h[i] = ' ';
        long sum = 0;
        for (byte b : h) sum += b & 0xff;
        field(h, 148, String.format("%06o", sum));
        h[154] = 0;
        h[155] = ' ';
        return h;
    }

    private static void field(byte[] h, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
    }
}
