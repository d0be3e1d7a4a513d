/*
 * Stand-in (stubs/) for Mojang's game files and the library hosts: the version manifest and the
 * 1.8.9 version JSON (piston-meta), the client jar and its log config (piston-data), the asset
 * index and objects (resources.download.minecraft.net), and any .jar asked on
 * libraries.minecraft.net, maven.minecraftforge.net or maven.creeperhost.net, served as a jar
 * generated from its path. The client jar carries the game's stand-in,
 * net.minecraft.launchwrapper.Launch.
 */
package fr.solvotra.stubs;

import static fr.solvotra.stubs.StubServer.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

final class Mojang {
    static final String LIBRARIES = "https://libraries.minecraft.net/";
    static final String LWJGL = "org/lwjgl/lwjgl/lwjgl-platform/2.9.4-nightly-20150209/lwjgl-platform-2.9.4-nightly-20150209-";

    /** Generated library jars, so a path always gets the same bytes. */
    private final Map<String, byte[]> jars = new ConcurrentHashMap<>();

    Mojang(StubServer s) throws IOException {
        // Any path ending in .jar gets a generated jar with status 200 on these hosts, whereas the
        // real repositories answer 404 for artifacts they do not hold.
        for (String host : new String[]{"libraries.minecraft.net", "maven.minecraftforge.net", "maven.creeperhost.net"})
            s.sites.put(host, (ex, path, query) -> path.endsWith(".jar") ? Reply.ok("application/java-archive", library(path)) : null);

        // Ressources : quelques objets, et leur index.
        StringBuilder objects = new StringBuilder();
        Random random = new Random(189);
        String[][] assets = {{"minecraft/lang/fr_FR.lang", "menu.singleplayer=Solo\nmenu.multiplayer=Multijoueur\n"},
                {"minecraft/sounds/random/click.ogg", null}, {"pack.mcmeta", "{\"pack\":{\"pack_format\":1}}"}};
        for (String[] a : assets) {
            byte[] body = a[1] != null ? utf8(a[1]) : new byte[2048];
            // The sound object is 2048 seeded random bytes, not Ogg audio.
            if (a[1] == null) random.nextBytes(body);
            String hash = sha1(body);
            s.put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, body);
            objects.append(objects.length() == 0 ? "" : ",").append(q(a[0]))
                    .append(":{\"hash\":").append(q(hash)).append(",\"size\":").append(body.length).append('}');
        }
        byte[] index = utf8("{\"objects\":{" + objects + "}}");
        String indexUrl = "https://piston-meta.mojang.com/v1/packages/" + sha1(index) + "/1.8.json";
        s.put(indexUrl, index);

        byte[] log = utf8("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration status=\"WARN\">\n"
                + "  <Appenders><Console name=\"SysOut\" target=\"SYSTEM_OUT\"><XMLLayout /></Console></Appenders>\n"
                + "  <Loggers><Root level=\"info\"><AppenderRef ref=\"SysOut\"/></Root></Loggers>\n</Configuration>\n");
        String logUrl = s.put("https://piston-data.mojang.com/v1/objects/" + sha1(log) + "/client-1.7.xml", log);

        byte[] client;
        try (InputStream in = Mojang.class.getResourceAsStream("/net/minecraft/launchwrapper/Launch.class")) {
            // The client jar holds only the compiled Launch class taken from this classpath, not
            // the game's classes.
            client = jar("net/minecraft/launchwrapper/Launch.class", in.readAllBytes());
        }
        String clientUrl = s.put("https://piston-data.mojang.com/v1/objects/" + sha1(client) + "/client.jar", client);

        // Bibliothèques : une simple, une native par système, une réservée à un autre système.
        String netty = "com/mojang/netty/1.6/netty-1.6.jar";
        String lwjgl = "org/lwjgl/lwjgl/lwjgl/2.9.4-nightly-20150209/lwjgl-2.9.4-nightly-20150209.jar";
        String osxOnly = "org/lwjgl/lwjgl/lwjgl/2.9.2-nightly-20140822/lwjgl-2.9.2-nightly-20140822.jar";
        StringBuilder classifiers = new StringBuilder();
        for (String c : new String[]{"natives-linux", "natives-osx", "natives-windows-32", "natives-windows-64"})
            classifiers.append(classifiers.length() == 0 ? "" : ",").append(q(c)).append(":").append(artifact(LWJGL + c + ".jar"));
        String version = "{\"id\":\"1.8.9\",\"type\":\"release\",\"mainClass\":\"net.minecraft.client.main.Main\","
                + "\"assets\":\"1.8\",\"assetIndex\":{\"id\":\"1.8\"," + download(indexUrl, index) + "},"
                + "\"downloads\":{\"client\":{" + download(clientUrl, client) + "}},"
                + "\"logging\":{\"client\":{\"argument\":\"-Dlog4j.configurationFile=${path}\",\"type\":\"log4j2-xml\","
                + "\"file\":{\"id\":\"client-1.7.xml\"," + download(logUrl, log) + "}}},"
                + "\"libraries\":["
                + "{\"name\":\"com.mojang:netty:1.6\",\"downloads\":{\"artifact\":" + artifact(netty) + "}},"
                + "{\"name\":\"org.lwjgl.lwjgl:lwjgl:2.9.4-nightly-20150209\",\"downloads\":{\"artifact\":" + artifact(lwjgl) + "}},"
                + "{\"name\":\"org.lwjgl.lwjgl:lwjgl-platform:2.9.4-nightly-20150209\","
                + "\"natives\":{\"linux\":\"natives-linux\",\"osx\":\"natives-osx\",\"windows\":\"natives-windows-${arch}\"},"
                + "\"downloads\":{\"classifiers\":{" + classifiers + "}}},"
                + "{\"name\":\"org.lwjgl.lwjgl:lwjgl:2.9.2-nightly-20140822\",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],"
                + "\"downloads\":{\"artifact\":" + artifact(osxOnly) + "}}]}";
        byte[] json = utf8(version);
        String versionUrl = s.put("https://piston-meta.mojang.com/v1/packages/" + sha1(json) + "/1.8.9.json", json);
        // The manifest lists a single version and gives 1.8.9 as the latest snapshot too, unlike
        // the real manifest, which lists the published versions.
        s.put("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", utf8(
                "{\"latest\":{\"release\":\"1.8.9\",\"snapshot\":\"1.8.9\"},\"versions\":[{\"id\":\"1.8.9\",\"type\":\"release\","
                + "\"url\":" + q(versionUrl) + ",\"sha1\":" + q(sha1(json)) + "}]}"));
    }

    /** downloads.artifact of a Mojang library: path, url, sha1 and size. */
    private String artifact(String path) throws IOException {
        return "{\"path\":" + q(path) + "," + download(LIBRARIES + path, library("/" + path)) + "}";
    }

    /**
     * The jar of a library path: a native jar holds the lwjgl library named for its system, any
     * other one a text entry naming it.
     */
    byte[] library(String path) throws IOException {
        byte[] known = jars.get(path);
        if (known != null) return known;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Native jars hold the path's text under the library's file name instead of a real native
        // library.
        if (path.contains("natives-windows")) entries.put("lwjgl.dll", utf8(path));
        else if (path.contains("natives-osx")) entries.put("liblwjgl.dylib", utf8(path));
        else if (path.contains("natives-linux")) entries.put("liblwjgl.so", utf8(path));
        else entries.put("stub/" + path.substring(path.lastIndexOf('/') + 1) + ".txt", utf8(path));
        byte[] made = jar(entries);
        byte[] before = jars.putIfAbsent(path, made);
        return before != null ? before : made;
    }
}
