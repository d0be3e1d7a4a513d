/*
 * Stand-in (stubs/) for optifine.net: the adloadx page of a file holds a downloadx?f=…&x=<hex>
 * link, whose key is drawn when the stand-ins start, and downloadx with that key serves a jar with
 * optifine/ entries built here.
 */
package fr.solvotra.stubs;

import static fr.solvotra.stubs.StubServer.*;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

final class OptiFineSite {

    OptiFineSite(StubServer s) throws IOException {
        byte[] k = new byte[8];
        new SecureRandom().nextBytes(k);
        String key = hex("SHA-1", k).substring(0, 16);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("optifine/OptiFineTweaker.txt", utf8("OptiFine 1.8.9 HD U M5"));
        entries.put("optifine/Config.txt", utf8("remplaçant"));
        byte[] jar = jar(entries);
        s.sites.put("optifine.net", (ex, path, query) -> {
            String f = query.get("f");
            if (f == null || f.contains("/")) return null;
            if (path.equals("/adloadx"))
                return Reply.ok("text/html; charset=utf-8", utf8("<html><body><h2>" + f + "</h2>"
                        + "<a href='downloadx?f=" + f + "&x=" + key + "' onclick='onDownload()'>Download</a></body></html>"));
            if (path.equals("/downloadx") && key.equals(query.get("x")))
                return Reply.ok("application/java-archive", jar);
            return null;
        });
    }
}
