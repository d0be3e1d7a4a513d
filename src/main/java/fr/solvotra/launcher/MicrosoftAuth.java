/*
 * Signs a player into Minecraft through Microsoft OAuth, either by device code or by an
 * authorization code with PKCE that the browser sends back to a loopback socket. For the
 * device-code path, callers must call start first and then pass its DeviceCode to poll.
 * loginViaBrowser opens the sign-in page, waits for the redirect in captureCode, then exchanges
 * the code. Every Microsoft token response is passed to finish, which turns it into an Xbox Live
 * token, then an XSTS token, then a Minecraft token, then a profile, and builds an Account.
 * refresh feeds a stored refresh token through the same chain.
 */
package fr.solvotra.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// Connexion Microsoft/Minecraft.
// Deux chemins : Authorization Code + PKCE via le navigateur, ou Device Code.
public final class MicrosoftAuth {
    /**
     * Base of the consumers endpoint; requests append devicecode, token or authorize to it.
     */
    private static final String TENANT = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
    /**
     * Sent with every Microsoft request; offline_access asks for a refresh_token, which finish
     * keeps in Account.msRefresh.
     */
    private static final String SCOPE = "XboxLive.signin offline_access";

    private MicrosoftAuth() {}

    /**
     * Extends IOException so callers catch network and sign-in failures with one handler; the
     * message is French text meant for the user.
     */
    public static class AuthException extends IOException {
        public AuthException(String m) { super(m); }
    }

    /**
     * Result of start: poll reads deviceCode, interval and expiresAt, while userCode and
     * verificationUri are meant to be shown to the user.
     */
    public static class DeviceCode {
        public String deviceCode, userCode, verificationUri;
        public int interval;
        public long expiresAt;
    }

    // Étape Microsoft : demande le code à saisir sur microsoft.com/link.
    public static DeviceCode start(String clientId) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("client_id", clientId);
        p.put("scope", SCOPE);
        JsonObject r = Http.postForm(TENANT + "devicecode", p);
        // Checked before reading fields, so an error reply becomes a readable AuthException
        // instead of a failure on the missing device_code.
        if (r.has("error")) throw new AuthException(explain(r));
        DeviceCode d = new DeviceCode();
        d.deviceCode = r.get("device_code").getAsString();
        d.userCode = r.get("user_code").getAsString();
        // Missing fields fall back to the link page, a 5 s interval and a 900 s lifetime;
        // expires_in 900 gives expiresAt = now + 900000 ms.
        d.verificationUri = r.has("verification_uri")
                ? r.get("verification_uri").getAsString() : "https://www.microsoft.com/link";
        d.interval = r.has("interval") ? r.get("interval").getAsInt() : 5;
        d.expiresAt = System.currentTimeMillis()
                + (r.has("expires_in") ? r.get("expires_in").getAsLong() : 900) * 1000L;
        return d;
    }

    // Attend que l'utilisateur valide le code dans son navigateur, puis termine jusqu'à Minecraft.
    // cancel.cancelled() permet d'interrompre proprement la boucle d'attente.
    public static Account poll(String clientId, DeviceCode d, Cancel cancel) throws IOException {
        // At least one second between requests, so an interval of 0 or less cannot make a tight
        // request loop.
        int interval = Math.max(1, d.interval);
        while (System.currentTimeMillis() < d.expiresAt) {
            if (cancel.cancelled()) return null;
            sleep(interval * 1000L);
            // Checked again after the sleep so that a cancel during the wait sends no further
            // token request.
            if (cancel.cancelled()) return null;
            Map<String, String> p = new LinkedHashMap<String, String>();
            p.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            p.put("client_id", clientId);
            p.put("device_code", d.deviceCode);
            JsonObject r = Http.postForm(TENANT + "token", p);
            // A reply without error means the user approved, so the tokens go straight to the
            // Xbox/Minecraft chain.
            if (!r.has("error")) return finish(r);
            String err = r.get("error").getAsString();
            if (err.equals("authorization_pending")) continue;
            // slow_down raises the wait for the rest of the loop, e.g. 5 s, then 10 s, then 15 s
            // after two such replies.
            if (err.equals("slow_down")) { interval += 5; continue; }
            // expired_token leaves the loop and ends with the same expiry message as reaching
            // expiresAt; any other error is thrown at once.
            if (err.equals("expired_token")) break;
            throw new AuthException(explain(r));
        }
        throw new AuthException("Le code a expiré. Recommence la connexion.");
    }

    /**
     * Returns a new Account built by finish; if the token reply has no new refresh_token, the
     * returned msRefresh is null.
     */
    public static Account refresh(String clientId, Account a) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("grant_type", "refresh_token");
        p.put("client_id", clientId);
        p.put("refresh_token", a.msRefresh);
        p.put("scope", SCOPE);
        JsonObject r = Http.postForm(TENANT + "token", p);
        if (r.has("error")) throw new AuthException("Session Microsoft expirée, reconnecte-toi. (" + explain(r) + ")");
        return finish(r);
    }

    // Échange final : jeton Microsoft -> Xbox Live -> XSTS -> AccessToken Minecraft -> profil.
    private static Account finish(JsonObject r) throws IOException {
        String msAccess = r.get("access_token").getAsString();
        // May be null when Microsoft returns no refresh token; refresh then has nothing to send
        // later.
        String msRefresh = r.has("refresh_token") ? r.get("refresh_token").getAsString() : null;

        JsonObject xau = new JsonObject();
        JsonObject props = new JsonObject();
        props.addProperty("AuthMethod", "RPS");
        props.addProperty("SiteName", "user.auth.xboxlive.com");
        // The Microsoft access token goes in as an RPS ticket with the "d=" prefix.
        props.addProperty("RpsTicket", "d=" + msAccess);
        xau.add("Properties", props);
        xau.addProperty("RelyingParty", "http://auth.xboxlive.com");
        xau.addProperty("TokenType", "JWT");
        JsonObject xb = Http.postJson("https://user.auth.xboxlive.com/user/authenticate", xau);
        String xblToken = xb.get("Token").getAsString();
        // uhs comes from the first xui claim; it is needed again for the identityToken built for
        // Minecraft.
        String uhs = xb.getAsJsonObject("DisplayClaims")
                .getAsJsonArray("xui").get(0).getAsJsonObject().get("uhs").getAsString();

        JsonObject xsts = new JsonObject();
        JsonObject sts = new JsonObject();
        sts.addProperty("SandboxId", "RETAIL");
        JsonArray ut = new JsonArray();
        ut.add(new JsonPrimitive(xblToken));
        sts.add("UserTokens", ut);
        xsts.add("Properties", sts);
        xsts.addProperty("RelyingParty", "rp://api.minecraftservices.com/");
        xsts.addProperty("TokenType", "JWT");
        JsonObject xr;
        // Only HTTP errors from XSTS are translated through xboxError; other failures propagate
        // unchanged.
        try {
            xr = Http.postJson("https://xsts.auth.xboxlive.com/xsts/authorize", xsts);
        } catch (Http.HttpError e) {
            throw new AuthException(xboxError(e.body));
        }
        String xstsToken = xr.get("Token").getAsString();

        JsonObject mc = new JsonObject();
        // Header-style token "XBL3.0 x=<uhs>;<xsts token>" expected by the Minecraft login
        // endpoint.
        mc.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xstsToken);
        JsonObject mr;
        try {
            mr = Http.postJson("https://api.minecraftservices.com/authentication/login_with_xbox", mc);
        } catch (Http.HttpError e) {
            // A 403 becomes a message saying the launcher is not yet authorized; other HTTP errors
            // are rethrown as they are.
            if (e.code == 403)
                throw new AuthException("Ce launcher n'est pas encore autorisé par Mojang. La demande de validation est en cours.");
            throw e;
        }
        String mcToken = mr.get("access_token").getAsString();
        // Absolute expiry in ms; without expires_in it assumes 86400 s, so now + 86400000.
        long mcExpires = System.currentTimeMillis()
                + (mr.has("expires_in") ? mr.get("expires_in").getAsLong() : 86400) * 1000L;

        JsonObject prof;
        try {
            prof = Http.getJson("https://api.minecraftservices.com/minecraft/profile",
                    Collections.singletonMap("Authorization", "Bearer " + mcToken));
        } catch (Http.HttpError e) {
            // A 404 on the profile means the account owns no Java Edition; other codes are
            // rethrown.
            if (e.code == 404) throw new AuthException("Ce compte Microsoft ne possède pas Minecraft Java Edition.");
            throw e;
        }

        Account a = new Account();
        a.name = prof.get("name").getAsString();
        a.uuid = prof.get("id").getAsString();
        a.mcToken = mcToken;
        a.mcExpires = mcExpires;
        a.msRefresh = msRefresh;
        // Keeps the url of the last ACTIVE skin that has one; skinUrl stays unset when none
        // qualifies.
        if (prof.has("skins")) {
            for (JsonElement el : prof.getAsJsonArray("skins")) {
                JsonObject s = el.getAsJsonObject();
                if (s.has("state") && "ACTIVE".equals(s.get("state").getAsString()) && s.has("url"))
                    a.skinUrl = s.get("url").getAsString();
            }
        }
        return a;
    }

    /**
     * URL-encodes as UTF-8 for the authorize query; if encoding throws, the raw string is used.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
    /**
     * URL-safe Base64 without '=' padding, the form PKCE expects; 64 bytes give 86 characters and
     * 32 digest bytes give 43.
     */
    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Lets the caller decide how the authorize URL is shown, for example by launching the system
     * browser.
     */
    public interface Opener { void open(String url); }

    /**
     * Connexion via le navigateur du PC (Authorization Code + PKCE).
     * La page Microsoft s'ouvre dans le navigateur habituel, l'utilisateur y saisit ses identifiants,
     * et Microsoft redirige vers un mini-serveur local qui capture le code automatiquement.
     * Le mot de passe ne passe jamais par le launcher.
     */
    public static Account loginViaBrowser(String clientId, Cancel cancel, Opener opener) throws IOException {
        // Port 0 lets the system pick a free port on loopback; the 1 s accept timeout lets
        // captureCode recheck cancel and the deadline every second.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(1000);
        try {
            int port = server.getLocalPort();
            // The same redirect string is sent again in the token exchange, where it has to match
            // the one used to authorize.
            String redirect = "http://localhost:" + port;
            // Random verifier stays local; only its SHA-256 challenge goes into the URL, and the
            // verifier is shown only at the token exchange.
            byte[] vb = new byte[64];
            new SecureRandom().nextBytes(vb);
            String verifier = b64url(vb);
            String challenge;
            try {
                byte[] dg = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"));
                challenge = b64url(dg);
            } catch (Exception e) { throw new AuthException("Erreur interne (PKCE)."); }
            // Random state; captureCode accepts a code only when the redirect carries this exact
            // value back.
            byte[] sb = new byte[16];
            new SecureRandom().nextBytes(sb);
            String state = b64url(sb);

            String url = TENANT + "authorize?client_id=" + enc(clientId) + "&response_type=code"
                    + "&redirect_uri=" + enc(redirect) + "&response_mode=query&scope=" + enc(SCOPE)
                    + "&state=" + enc(state) + "&code_challenge=" + enc(challenge)
                    + "&code_challenge_method=S256&prompt=select_account";
            // Called after the server is listening, so the redirect cannot arrive before the port
            // is open.
            opener.open(url);

            // The user gets five minutes to finish signing in before captureCode throws.
            long deadline = System.currentTimeMillis() + 5 * 60 * 1000L;
            String code = captureCode(server, state, deadline, cancel);
            // captureCode returns null only on cancel; a timeout or an error redirect throws
            // instead.
            if (code == null) return null; // annulé par l'utilisateur

            Map<String, String> p = new LinkedHashMap<String, String>();
            p.put("client_id", clientId);
            p.put("grant_type", "authorization_code");
            p.put("code", code);
            p.put("redirect_uri", redirect);
            p.put("code_verifier", verifier);
            p.put("scope", SCOPE);
            JsonObject r = Http.postForm(TENANT + "token", p);
            if (r.has("error")) throw new AuthException(explain(r));
            return finish(r);
        } finally {
            // Runs on every exit, including cancel and exceptions, so the port is always released.
            try { server.close(); } catch (IOException ignored) {}
        }
    }

    /** Attend la redirection OAuth de Microsoft et renvoie le code autorisé. */
    public static String captureCode(ServerSocket server, String expectedState, long deadline, Cancel cancel) throws IOException {
        // Serves one connection per pass until a valid code arrives, the user cancels, or the
        // deadline passes.
        while (System.currentTimeMillis() < deadline) {
            // cancel may be null here, unlike in poll.
            if (cancel != null && cancel.cancelled()) return null;
            Socket s;
            // Accept timeout just restarts the loop so cancel and the deadline are checked again.
            try { s = server.accept(); } catch (SocketTimeoutException st) { continue; }
            try {
                // A connection that sends no request within a second raises
                // SocketTimeoutException, which the empty catch below swallows.
                s.setSoTimeout(1000);
                String target = readRequestLine(s.getInputStream());
                Map<String, String> q = parseQuery(target);
                // The browser gets a page first, then the error is thrown with the first line of
                // error_description, or with the bare error code.
                if (q.containsKey("error")) {
                    respond(s, page("Connexion annulée", "Tu peux fermer cette page et réessayer dans le launcher."));
                    String d = q.get("error_description");
                    throw new AuthException(d != null ? d.split("\\r?\\n")[0] : q.get("error"));
                }
                String code = q.get("code");
                // A null expectedState turns off the state check; a code with the wrong state gets
                // the waiting page and listening goes on.
                if (code != null && (expectedState == null || expectedState.equals(q.get("state")))) {
                    respond(s, page("Connexion réussie", "C'est bon ! Reviens au launcher Solvotra, tu es connecté."));
                    return code;
                }
                // Autre requête (favicon, etc.) : on répond et on continue d'écouter.
                respond(s, page("Patiente…", "Reviens sur la page de connexion Microsoft."));
            } catch (SocketTimeoutException muette) {
                // Connexion ouverte d'avance par le navigateur, sans requête : on la ferme et on réécoute.
            } finally {
                // Each accepted socket is closed after at most one response, matching the
                // Connection: close header.
                try { s.close(); } catch (IOException ignored) {}
            }
        }
        // Reached only when the deadline passes without a code, an error or a cancel.
        throw new AuthException("Temps écoulé. Réessaie la connexion.");
    }

    /**
     * Reads only the first line, byte by byte, dropping CR and stopping at LF, at end of stream,
     * or once more than 8192 chars are gathered; headers are never read.
     */
    private static String readRequestLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\r') continue;
            if (c == '\n') break;
            sb.append((char) c);
            if (sb.length() > 8192) break;
        }
        return sb.toString(); // ex: "GET /?code=..&state=.. HTTP/1.1"
    }

    /**
     * Takes the target between the first two spaces and decodes its query; "GET
     * /?code=a%2Bb&state=x HTTP/1.1" gives code "a+b" and state "x".
     */
    private static Map<String, String> parseQuery(String requestLine) {
        Map<String, String> out = new HashMap<String, String>();
        int sp1 = requestLine.indexOf(' ');
        int sp2 = sp1 < 0 ? -1 : requestLine.indexOf(' ', sp1 + 1);
        String target = (sp1 >= 0 && sp2 > sp1) ? requestLine.substring(sp1 + 1, sp2) : requestLine;
        int i = target.indexOf('?');
        if (i < 0) return out;
        for (String pair : target.substring(i + 1).split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' and pairs that fail to decode are skipped; for a repeated key the
            // last value wins.
            if (eq < 0) continue;
            try {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Content-Length counts UTF-8 bytes rather than chars, because the pages contain accented
     * letters.
     */
    private static void respond(Socket s, String html) throws IOException {
        byte[] b = html.getBytes("UTF-8");
        OutputStream o = s.getOutputStream();
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 200 OK\r\n");
        h.append("Content-Type: text/html; charset=utf-8\r\n");
        h.append("Content-Length: ").append(b.length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        o.write(h.toString().getBytes("UTF-8"));
        o.write(b);
        o.flush();
    }

    /**
     * title and sub are placed in the HTML as they are; every caller passes fixed text.
     */
    private static String page(String title, String sub) {
        return "<!doctype html><html lang=fr><head><meta charset=utf-8>"
                + "<meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<title>Solvotra</title></head><body style='margin:0;font-family:Segoe UI,Arial,sans-serif;"
                + "background:#1c1710;color:#f3ead8;display:flex;min-height:100vh;align-items:center;justify-content:center;text-align:center'>"
                + "<div style='padding:40px'><div style='font-size:34px;font-weight:800;color:#e8b440'>&#127807; Solvotra</div>"
                + "<h1 style='font-size:22px;margin:22px 0 10px'>" + title + "</h1>"
                + "<p style='color:#c9bca3;font-size:15px'>" + sub + "</p></div></body></html>";
    }

    /**
     * Picks a French message by searching the body for known numeric codes; an unmatched body is
     * shown raw after a prefix.
     */
    private static String xboxError(String body) {
        if (body == null) return "Erreur Xbox Live";
        if (body.contains("2148916233")) return "Ce compte n'a pas de profil Xbox. Connecte-toi une fois sur xbox.com pour le créer, puis réessaie.";
        if (body.contains("2148916235")) return "Xbox Live n'est pas disponible dans ton pays.";
        if (body.contains("2148916236") || body.contains("2148916237")) return "Ce compte doit être vérifié comme adulte sur xbox.com.";
        if (body.contains("2148916238")) return "Compte enfant : un adulte doit l'ajouter à une famille Microsoft pour qu'il puisse jouer.";
        return "Erreur Xbox Live : " + body;
    }

    /**
     * Prefers error_description over error, maps two known client setup problems to hints, and
     * otherwise keeps only the text before the first CRLF.
     */
    private static String explain(JsonObject r) {
        String d = r.has("error_description") ? r.get("error_description").getAsString() : r.get("error").getAsString();
        if (d.contains("AADSTS700016") || d.contains("unauthorized_client"))
            return "Identifiant d'application Microsoft invalide (vérifie le clientId dans launcher.json).";
        if (d.contains("AADSTS7000218") || d.contains("client_assertion"))
            return "Dans Azure, active « Autoriser les flux clients publics » pour l'application.";
        int nl = d.indexOf("\r\n");
        return nl > 0 ? d.substring(0, nl) : d;
    }

    /**
     * On interruption it restores the interrupt flag and returns early without throwing.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
    }

    /**
     * Polled between waits; returning true ends poll or the browser flow with null instead of an
     * exception.
     */
    public interface Cancel { boolean cancelled(); }
}
