/*
 * Turns a user-entered address into a host and port by trying three steps in order and returning
 * at the first that works. The first step accepts an explicit single-colon host:port. The second
 * is an SRV lookup for the name through system DNS via JNDI. The third asks two public
 * DNS-over-HTTPS resolvers, and if all fail it returns the bare input with port 25565. Lookup
 * failures are swallowed, so resolve only fails on a null argument.
 */
package fr.solvotra.launcher;

import java.util.Collections;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * Résout l’adresse d’un serveur Minecraft : port explicite (host:port), sinon
 * enregistrement SRV via le DNS système puis via DNS-over-HTTPS, sinon l’adresse
 * nue avec le port par défaut.
 */
public final class ServerAddress
{
    public final String host;
    public final int port;

    private ServerAddress(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress resolve(String raw)
    {
        String in = raw.trim();

        /* adresse déjà munie d’un port (host:port) : on n’y touche pas */
        int colon = in.lastIndexOf(':');
        // Requires a non-empty host and exactly one colon, so ":25565" and IPv6 literals skip this
        // step.
        if(colon > 0 && in.indexOf(':') == colon)
        {
            try
            {
                // Input like "host:abc" fails parsing and continues, colon included, into the SRV
                // lookups; the port is not range-checked.
                return new ServerAddress(in.substring(0, colon), Integer.parseInt(in.substring(colon + 1)));
            }
            catch(NumberFormatException nan) { /* pas un port : adresse entière */ }
        }

        /* via le DNS système (JNDI) */
        try
        {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            env.put("java.naming.provider.url", "dns:");
            // A single retry keeps a failing system lookup short before the HTTPS fallback.
            env.put("com.sun.jndi.dns.timeout.retries", "1");
            InitialDirContext dns = new InitialDirContext(env);
            Attributes a;
            try { a = dns.getAttributes("_minecraft._tcp." + in, new String[] { "SRV" }); }
            finally { dns.close(); }
            Attribute srv = a.get("srv");
            if(srv != null && srv.size() > 0)
            {
                /* format : priorité poids port cible */
                String[] p = srv.get(0).toString().split(" ");
                String host = p[3].endsWith(".") ? p[3].substring(0, p[3].length() - 1) : p[3];
                return new ServerAddress(host, Integer.parseInt(p[2]));
            }
        }
        catch(Exception ignored) { /* on passera aux DNS-over-HTTPS */ }

        /* le DNS système recale parfois — un DNS ouvert le trouve alors */
        for(String base : new String[] {
                "https://dns.google/resolve?type=SRV&name=",
                "https://cloudflare-dns.com/dns-query?type=SRV&name=" })
            try
        {
            String json = Http.get(base + "_minecraft._tcp." + in, Collections.singletonMap("accept", "application/dns-json"));
            // Captures port and target from the first "data" value, e.g. "0 5 25570 mc.host."
            // gives 25570 and mc.host without the trailing dot.
            Matcher m = Pattern.compile("\"data\"\\s*:\\s*\"\\d+ \\d+ (\\d+) ([^\"]+?)\\.?\"").matcher(json);
            if(m.find())
                return new ServerAddress(m.group(2), Integer.parseInt(m.group(1)));
            // A matching Status of 0 means the resolver answered with no SRV record, so the second
            // resolver is skipped; any other reply or an error moves on to the next.
            if(json.contains("\"Status\":0"))
                break; /* le DNS répond : pas de SRV, inutile d’insister */
        }
        catch(Exception ignored) { /* DNS fermé : essai suivant */ }

        /* sinon rien : l’adresse nue et le port par défaut */
        return new ServerAddress(in, 25565);
    }

    /**
     * Yields host and port joined by a colon, e.g. "mc.host:25570".
     */
    @Override
    public String toString()
    {
        return host + ":" + port;
    }
}
