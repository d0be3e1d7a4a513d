/*
 * Provides a small blocking HTTP client built on HttpURLConnection. Every request starts in open,
 * which sets the timeouts, the User-Agent and any extra headers. get and getJson read the body
 * strictly, so a non-2xx status throws HttpError carrying the status code and the body. postJson
 * and postForm first write a UTF-8 body through send and then read the response through body.
 * download streams into a ".part" file next to the target, checks an optional SHA-1, and only then
 * moves the file into place.
 */
package fr.solvotra.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Petit client HTTP du launcher (HttpURLConnection avec délais) : texte, JSON, formulaires et
 * téléchargements vérifiés par sha1.
 */
public final class Http {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Http() {}

    /** Réponse hors 2xx : le code et le corps restent lisibles par l'appelant. */
    public static class HttpError extends IOException {
        public final int code;
        public final String body;
        public HttpError(int code, String body) {
            super("Erreur HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    /** Octets reçus depuis l'appel précédent. */
    public interface Progress {
        void bytes(long n);
    }

    public static String get(String url) throws IOException {
        return get(url, null);
    }

    /**
     * A null headers map means only the defaults from open.
     */
    public static String get(String url, Map<String, String> headers) throws IOException {
        return body(open(url, headers), true);
    }

    public static JsonObject getJson(String url) throws IOException {
        return getJson(url, null);
    }

    public static JsonObject getJson(String url, Map<String, String> headers) throws IOException {
        // A body that is not a JSON object makes Gson throw an unchecked exception, not an
        // IOException.
        return JsonParser.parseString(get(url, headers)).getAsJsonObject();
    }

    public static JsonObject postJson(String url, JsonObject json) throws IOException {
        HttpURLConnection c = open(url, null);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        send(c, json.toString());
        // The parse happens only after body has passed the strict check, so an error status
        // surfaces as HttpError and never as a JSON error.
        return JsonParser.parseString(body(c, true)).getAsJsonObject();
    }

    /** Formulaire OAuth : le JSON est rendu quel que soit le statut (les erreurs arrivent en 400). */
    public static JsonObject postForm(String url, Map<String, String> form) throws IOException {
        // Each key and value is URL-encoded as UTF-8 and the pairs are joined with '&' in the
        // map's iteration order. For example, {grant_type: "a b"} becomes "grant_type=a+b".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = open(url, null);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        send(c, sb.toString());
        // The read is not strict, so a 4xx reply's JSON error body is returned to the caller
        // instead of being thrown.
        return JsonParser.parseString(body(c, false)).getAsJsonObject();
    }

    public static void download(String url, File file, String sha1, Progress progress) throws IOException {
        download(url, file, sha1, progress, null);
    }

    /** Télécharge dans un fichier à côté, vérifie le sha1 s'il est donné, puis remplace la cible. */
    public static void download(String url, File file, String sha1, Progress progress,
                                Map<String, String> headers) throws IOException {
        HttpURLConnection c = open(url, headers);
        // The status is checked before anything is created on disk, and an error body is read
        // without a second throw and placed in HttpError.
        int code = c.getResponseCode();
        if (code / 100 != 2) throw new HttpError(code, body(c, false));
        // getAbsoluteFile ensures there is a parent directory even for a bare relative file name.
        file.getAbsoluteFile().getParentFile().mkdirs();
        // The target is untouched until the data is complete and verified. A failed or interrupted
        // transfer leaves only the ".part" file, which the next attempt truncates and rewrites.
        File part = new File(file.getPath() + ".part");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[32768];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                // progress receives the size of each chunk, not a running total.
                if (progress != null) progress.bytes(n);
            }
        }
        // hash returns lowercase hex, so the comparison ignores case to accept uppercase
        // checksums. A null sha1 skips verification.
        if (sha1 != null && !sha1.equalsIgnoreCase(sha1(part))) {
            part.delete();
            throw new IOException("Fichier corrompu : " + file.getName());
        }
        // REPLACE_EXISTING lets a repaired or updated file overwrite the old one.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static String sha1(File f) throws IOException {
        return hash(f, "SHA-1");
    }

    /**
     * The file is streamed through MessageDigest in 32 KiB chunks. An unknown algorithm name is
     * rethrown as an IOException.
     */
    public static String hash(File f, String algorithm) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] b = new byte[32768];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            // "%02x" formats a byte as unsigned, so -1 gives "ff". A SHA-1 digest of 20 bytes
            // therefore becomes 40 lowercase hex characters.
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 30 s between reads.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "Solvotra-Launcher");
        // Caller headers are applied after the defaults, so a caller-supplied User-Agent replaces
        // the default one.
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) c.setRequestProperty(e.getKey(), e.getValue());
        return c;
    }

    private static void send(HttpURLConnection c, String body) throws IOException {
        c.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream; closing the stream completes the request
        // body.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(UTF8));
        }
    }

    /** Le corps de la réponse ; hors 2xx, lève HttpError si strict. */
    private static String body(HttpURLConnection c, boolean strict) throws IOException {
        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status line arrives.
        int code = c.getResponseCode();
        InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // getErrorStream can return null when there is no error body; the text is then empty.
        if (in != null) {
            try (InputStream i = in) {
                byte[] b = new byte[8192];
                int n;
                while ((n = i.read(b)) > 0) buf.write(b, 0, n);
            }
        }
        String text = new String(buf.toByteArray(), UTF8);
        // The body is read before the throw, so HttpError always carries the server's text.
        if (strict && code / 100 != 2) throw new HttpError(code, text);
        return text;
    }
}
