/*
 * Stand-in (stubs/) for the sign-in chain, not a rebuild of those services: Microsoft's OAuth
 * endpoints on login.microsoftonline.com (devicecode, token with the device-code, refresh-token and
 * authorization-code grants, authorize), the page www.microsoft.com/link?otc=CODE where the player
 * enters the code, the Xbox Live user and XSTS tokens, Minecraft's login_with_xbox and profile
 * (api.minecraftservices.com), and the skins (textures.minecraft.net), generated 64×64 PNGs.
 * It knows one client id, the one Downloads serves in launcher.json, and one player, PLAYER, who
 * signs in at the link page or at authorize. The profile lookup is a purchase check: it answers 404
 * unless the player is in StubServer.owners, which only tests fill, in-process.
 */
package fr.solvotra.stubs;

import static fr.solvotra.stubs.StubServer.*;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class SignIn {
    static final String PLAYER = "Joueur";
    private static final String OAUTH = "/consumers/oauth2/v2.0/";

    private final StubServer s;
    private final SecureRandom random = new SecureRandom();
    /** Every token handed out, of any kind (its prefix), → its player. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** device_code → user_code, until the device code is exchanged. */
    private final Map<String, String> deviceCodes = new ConcurrentHashMap<>();
    /** user_code → the player who entered it at the link page. */
    private final Map<String, String> entered = new ConcurrentHashMap<>();
    /** Authorization code → {code_challenge, redirect_uri, player}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    SignIn(StubServer s) throws IOException {
        this.s = s;
        s.put(skinUrl(PLAYER), skin(PLAYER));
        s.sites.put("login.microsoftonline.com", this::oauth);
        // Any user code still pending is accepted and bound to PLAYER with no sign-in step, where
        // the real link page asks for a Microsoft account.
        s.sites.put("www.microsoft.com", (ex, path, query) -> {
            String code = String.valueOf(query.get("otc")).toUpperCase();
            if (!path.equals("/link") || !deviceCodes.containsValue(code))
                return new Reply(404, "text/html; charset=utf-8", utf8("<html><body><h1>Code inconnu ou expiré</h1></body></html>"));
            entered.put(code, PLAYER);
            return Reply.ok("text/html; charset=utf-8", utf8("<html><body><h1>Connecté en tant que " + PLAYER
                    + "</h1><p>Reviens au launcher.</p></body></html>"));
        });
        s.sites.put("user.auth.xboxlive.com", (ex, path, query) -> {
            String player = player("ms", field(body(ex), "RpsTicket").replaceFirst("^d=", ""));
            if (!path.equals("/user/authenticate") || player == null) return new Reply(401, null, new byte[0]);
            return xbox(token("xbl", player), player);
        });
        s.sites.put("xsts.auth.xboxlive.com", (ex, path, query) -> {
            String b = body(ex);
            String player = player("xbl", field(b, "UserTokens"));
            if (!path.equals("/xsts/authorize") || player == null
                    || !"rp://api.minecraftservices.com/".equals(field(b, "RelyingParty")))
                return new Reply(401, null, new byte[0]);
            return xbox(token("xsts", player), player);
        });
        s.sites.put("api.minecraftservices.com", this::minecraft);
    }

    private Reply oauth(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (path.equals(OAUTH + "authorize")) {
            String redirect = query.get("redirect_uri"), state = query.get("state");
            if (redirect == null) return null;
            String back;
            if (!Downloads.CLIENT_ID.equals(query.get("client_id")))
                back = "error=unauthorized_client&error_description=" + enc(unknownClient(query.get("client_id")));
            else {
                // The code is issued for PLAYER at once and the browser is redirected, with no
                // sign-in or consent page as on the real endpoint.
                String code = token("code", PLAYER);
                codes.put(code, new String[]{query.get("code_challenge"), redirect, PLAYER});
                back = "code=" + enc(code);
            }
            ex.getResponseHeaders().set("Location", redirect + "?" + back + (state != null ? "&state=" + enc(state) : ""));
            return new Reply(302, null, new byte[0]);
        }
        Map<String, String> form = query(body(ex));
        if (!Downloads.CLIENT_ID.equals(form.get("client_id")))
            return error("unauthorized_client", unknownClient(form.get("client_id")));
        if (path.equals(OAUTH + "devicecode")) {
            String device = token("device", null), user = userCode();
            deviceCodes.put(device, user);
            return Reply.json(200, "{\"device_code\":" + q(device) + ",\"user_code\":" + q(user)
                    + ",\"verification_uri\":\"https://www.microsoft.com/link\",\"interval\":1,\"expires_in\":900}");
        }
        if (!path.equals(OAUTH + "token")) return null;
        String grant = String.valueOf(form.get("grant_type"));
        if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            String user = deviceCodes.get(String.valueOf(form.get("device_code")));
            if (user == null) return error("expired_token", "AADSTS70019: Verification code expired.");
            String player = entered.remove(user);
            if (player == null) return error("authorization_pending", "AADSTS70016: The user hasn't finished signing in.");
            deviceCodes.remove(form.get("device_code"));
            return msTokens(player);
        }
        if (grant.equals("refresh_token")) {
            String refresh = String.valueOf(form.get("refresh_token")), player = player("refresh", refresh);
            if (player == null || tokens.remove(refresh) == null)
                return error("invalid_grant", "AADSTS70000: The refresh token is not valid.");
            return msTokens(player);
        }
        if (grant.equals("authorization_code")) {
            String[] c = codes.remove(String.valueOf(form.get("code")));
            if (c == null || !c[1].equals(form.get("redirect_uri")))
                return error("invalid_grant", "AADSTS70000: The authorization code is not valid.");
            if (!c[0].equals(challenge(String.valueOf(form.get("code_verifier")))))
                return error("invalid_grant", "AADSTS501481: The Code_Verifier does not match the code_challenge supplied in the authorization request.");
            return msTokens(c[2]);
        }
        return error("unsupported_grant_type", "AADSTS70003: The grant type is not supported.");
    }

    private Reply minecraft(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (path.equals("/authentication/login_with_xbox")) {
            Matcher m = Pattern.compile("XBL3\\.0 x=([^;]+);(.+)").matcher(field(body(ex), "identityToken"));
            String player = m.matches() ? player("xsts", m.group(2)) : null;
            if (player == null || !m.group(1).equals(userHash(player))) return new Reply(401, null, new byte[0]);
            return Reply.json(200, "{\"username\":" + q(uuid(player)) + ",\"access_token\":" + q(token("mc", player))
                    + ",\"token_type\":\"Bearer\",\"expires_in\":86400}");
        }
        if (!path.equals("/minecraft/profile")) return null;
        String player = player("mc", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
        if (player == null) return new Reply(401, null, new byte[0]);
        if (!s.owners.contains(player))
            return Reply.json(404, "{\"path\":\"/minecraft/profile\",\"errorType\":\"NOT_FOUND\",\"error\":\"NOT_FOUND\"}");
        return Reply.json(200, "{\"id\":" + q(uuid(player)) + ",\"name\":" + q(player)
                + ",\"skins\":[{\"id\":\"1\",\"state\":\"ACTIVE\",\"url\":" + q(skinUrl(player)) + ",\"variant\":\"CLASSIC\"}]}");
    }

    private Reply msTokens(String player) {
        return Reply.json(200, "{\"token_type\":\"Bearer\",\"scope\":\"XboxLive.signin offline_access\",\"expires_in\":3600,"
                + "\"access_token\":" + q(token("ms", player)) + ",\"refresh_token\":" + q(token("refresh", player)) + "}");
    }

    private Reply xbox(String token, String player) {
        // The Xbox replies carry only Token and the user hash, without the IssueInstant and
        // NotAfter fields of the real services.
        return Reply.json(200, "{\"Token\":" + q(token) + ",\"DisplayClaims\":{\"xui\":[{\"uhs\":" + q(userHash(player)) + "}]}}");
    }

    private static Reply error(String error, String description) {
        return Reply.json(400, "{\"error\":" + q(error) + ",\"error_description\":" + q(description) + "}");
    }

    private static String unknownClient(String id) {
        return "AADSTS700016: Application with identifier '" + id + "' was not found in the directory 'Microsoft Accounts'.";
    }

    /** The player of a token of that kind, or null. */
    private String player(String kind, String token) {
        return token.startsWith(kind + "-") ? tokens.get(token) : null;
    }

    /** A new token of a kind, recorded for its player (device codes have none). */
    private String token(String kind, String player) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        String t = kind + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        if (player != null) tokens.put(t, player);
        return t;
    }

    private String userCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
        return sb.toString();
    }

    static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String userHash(String player) { return sha1(utf8("uhs:" + player)).substring(0, 19); }
    static String uuid(String player) { return sha1(utf8("uuid:" + player)).substring(0, 32); }
    static String skinUrl(String player) { return "https://textures.minecraft.net/texture/" + sha1(utf8("skin:" + player)); }

    /** A 64×64 skin: a face of varied colours, the hat layer left clear, the rest one colour. */
    static byte[] skin(String player) throws IOException {
        int seed = sha1(utf8(player)).hashCode();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                if (x < 32 || y >= 16) img.setRGB(x, y, 0xFF000000 | ((seed + x * 0x0B3A17 + y * 0x1F0405) & 0xFFFFFF));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The first string value of a JSON key, inside an array or not; "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[?\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
