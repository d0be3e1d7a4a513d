/*
 * Stand-in (stubs/) for the DNS-over-HTTPS resolvers ServerAddress asks (dns.google/resolve and
 * cloudflare-dns.com/dns-query): SRV answers in their JSON form from a small table, here the game
 * server of launcher.json, and "Status":3 (no such name) for any other name.
 */
package fr.solvotra.stubs;

import static fr.solvotra.stubs.StubServer.*;

import java.util.Map;

final class DnsOverHttps {
    /** _minecraft._tcp.<name> → "priority weight port target." */
    static final Map<String, String> SRV = Map.of("_minecraft._tcp." + Downloads.SERVER, "0 5 25570 mc.solvotra.example.");

    DnsOverHttps(StubServer s) {
        StubServer.Site site = (ex, path, query) -> {
            String name = query.getOrDefault("name", "");
            String data = "SRV".equalsIgnoreCase(query.get("type")) ? SRV.get(name) : null;
            if (data == null)
                return Reply.json(200, "{\"Status\":3,\"Question\":[{\"name\":" + q(name + ".") + ",\"type\":33}]}");
            return Reply.json(200, "{\"Status\":0,\"Question\":[{\"name\":" + q(name + ".") + ",\"type\":33}],"
                    + "\"Answer\":[{\"name\":" + q(name + ".") + ",\"type\":33,\"TTL\":300,\"data\":" + q(data) + "}]}");
        };
        s.sites.put("dns.google", (ex, path, query) -> path.equals("/resolve") ? site.answer(ex, path, query) : null);
        s.sites.put("cloudflare-dns.com", (ex, path, query) -> path.equals("/dns-query") ? site.answer(ex, path, query) : null);
    }
}
