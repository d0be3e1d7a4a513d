/*
 * Prepares a game directory so Minecraft 1.8.9 with Forge and the managed mod can be launched, and
 * returns what the launch needs in a Result. install() runs in a fixed order: Java runtime first,
 * then the version JSON (downloaded only when missing or when repairing), then queued jobs for the
 * client jar, OS-filtered libraries, natives, Forge libraries from an embedded manifest and the
 * log config. Those jobs run together through runJobs, followed by the asset index and objects,
 * then the mod sync, and finally native unpacking. Natives can only be unpacked after stage 1 has
 * put the jars on disk. needs() decides per file whether to download, checking sha1 only in repair
 * mode.
 */
package fr.solvotra.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installe tout ce qu'il faut pour lancer Minecraft 1.8.9 + Forge + le mod Solvotra :
 * Java, bibliothèques, ressources, natives, et le mod géré.
 *
 *  - le JSON de version Minecraft n'est téléchargé qu'à la première installation
 *    (ou en mode réparation) ;
 *  - bibliothèques et ressources : vérification par présence et taille, le sha1
 *    n'est contrôlé qu'en mode réparation.
 */
public class Installer {

    /**
     * Used for every JSON read and write and for the managed-mods state file.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * progress() is also called from runJobs worker threads, so implementations receive calls from
     * up to eight threads at once.
     */
    public interface Listener {
        void status(String msg);
        void progress(double value, String detail); // value 0..1 ; detail = "12 / 300 fichiers · 5 Mo / 200 Mo"
    }

    /**
     * Filled by install(); logConfigArg stays null when the version JSON has no logging.client
     * entry.
     */
    public static class Result {
        public File java;
        public List<File> classpath = new ArrayList<File>();
        public File nativesDir;
        public String mainClass;
        public String minecraftArguments;
        public String assetIndex;
        public String logConfigArg;
        public String modVersion;
    }

    private final File dir;
    private final RemoteConfig remote;
    private final boolean repair;
    private final Listener listener;

    public Installer(File dir, RemoteConfig remote, boolean repair, Listener listener) {
        this.dir = dir;
        this.remote = remote;
        this.repair = repair;
        this.listener = listener;
    }

    /**
     * urls are tried in order as fallbacks, sha1 may be null, and a size of zero or less means
     * unknown.
     */
    private static class Job {
        final String[] urls; final File file; final String sha1; final long size;
        Job(String[] urls, File file, String sha1, long size) {
            this.urls = urls; this.file = file; this.sha1 = sha1; this.size = size;
        }
    }

    /** Doit-on (re)télécharger ce fichier ? Présence et taille ; sha1 seulement en mode réparation. */
    private boolean needs(File f, String sha1, long size) throws IOException {
        // A missing or empty file always needs downloading, whatever the mode.
        if (!f.isFile() || f.length() == 0L) return true;
        // Size is compared only when positive; Forge libraries pass 0, so for them presence alone
        // counts outside repair mode.
        if (size > 0 && f.length() != size) return true;
        // Comparison is case-insensitive, so upper- or lower-case hex both match.
        return repair && sha1 != null && !sha1.equalsIgnoreCase(Http.sha1(f));
    }

    /** Télécharge des fichiers en parallèle, miroirs de secours, et fait avancer la barre. */
    private void runJobs(final String stage, final List<Job> jobs) throws IOException {
        // An empty list returns before any status or progress update.
        if (jobs.isEmpty()) return;
        long sum = 0;
        // Unknown sizes weigh 300000 bytes each; jobs of 1000000 and unknown size give a total of
        // 1300000.
        for (Job j : jobs) sum += (j.size > 0 ? j.size : 300000L);
        final long total = sum;
        // done holds bytes credited across all workers and count holds finished files; both are
        // shared by the pool threads.
        final AtomicLong done = new AtomicLong();
        final AtomicLong count = new AtomicLong();
        final long start = System.currentTimeMillis();
        listener.status(stage);

        // At most eight downloads run at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Void>> futures = new ArrayList<Future<Void>>();
        for (final Job j : jobs) {
            futures.add(pool.submit(new Callable<Void>() {
                public Void call() throws Exception {
                    IOException last = null;
                    // A one-element array lets the anonymous callback add to it; it holds only the
                    // bytes of the current mirror attempt.
                    final long[] got = {0};
                    for (String url : j.urls) {
                        try {
                            Http.download(url, j.file, j.sha1, new Http.Progress() {
                                public void bytes(long n) {
                                    got[0] += n;
                                    report(done.addAndGet(n), total, count.get(), jobs.size(), start);
                                }
                            });
                            // Clearing last means an earlier mirror failure does not fail a file
                            // that a later mirror delivered.
                            last = null;
                            break;
                        } catch (IOException e) {
                            // Bytes from the failed attempt are taken back out of done, so the
                            // next mirror's bytes are not counted twice.
                            done.addAndGet(-got[0]); got[0] = 0; last = e;
                        }
                    }
                    // When every mirror fails, the last error becomes the cause of the
                    // ExecutionException seen by the caller.
                    if (last != null) throw last;
                    // Fichier à taille inconnue : on avance de ~300 Ko à vue.
                    if (j.size <= 0) done.addAndGet(300000L - got[0]);
                    // By now done holds this file's full weight: if an unknown-size file delivered
                    // 120000 bytes, the line above adds 180000, matching the 300000 assumed in
                    // total.
                    report(done.get(), total, count.incrementAndGet(), jobs.size(), start);
                    return null;
                }
            }));
        }
        // shutdown() accepts no new tasks but lets the queued ones finish.
        pool.shutdown();
        try {
            for (Future<Void> f : futures) {
                try {
                    // Futures are awaited in submission order, and the first failure found stops
                    // the pool and rethrows, unwrapping an IOException cause and wrapping any
                    // other.
                    f.get();
                } catch (ExecutionException e) {
                    pool.shutdownNow();
                    Throwable c = e.getCause();
                    if (c instanceof IOException) throw (IOException) c;
                    throw new IOException(c);
                }
            }
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            pool.shutdownNow();
            throw new IOException("Installation interrompue");
        }
    }

    private void report(long done, long total, long files, int nbFiles, long start) {
        // Elapsed time is floored at half a second so early speed readings do not divide by zero
        // or spike.
        double dt = Math.max(0.5, (System.currentTimeMillis() - start) / 1000.0);
        String speed = size((long) (done / dt));
        String detail = files + " / " + nbFiles + " fichiers  ·  " + size(done) + " / " + size(total) + "  ·  " + speed + "/s";
        // total is at least 1 and the fraction is capped at 1.0, so the bar never exceeds full.
        listener.progress(Math.min(1.0, done / (double) Math.max(1L, total)), detail);
    }

    static String size(long n) {
        // 500000 gives "488 Ko" and 1048575 gives "1023 Ko"; from 1048576 up, 3145728 gives "3.0
        // Mo", with the decimal separator depending on the default locale.
        if (n < 1048576) return Math.max(0, n / 1024) + " Ko";
        return String.format("%.1f Mo", n / 1048576.0);
    }

    public Result install() throws IOException {
        Result r = new Result();
        dir.mkdirs();

        listener.status("Vérification de Java…");
        listener.progress(0, "");
        // Java is set up before anything else and stored for the launch.
        r.java = JavaRuntime.ensure(dir, listener);

        listener.status("Lecture de Minecraft 1.8.9…");
        File versionDir = new File(dir, "versions/1.8.9");
        File versionJson = new File(versionDir, "1.8.9.json");
        JsonObject version;
        // Repair mode refetches the JSON even when a copy exists, replacing the saved file.
        if (!versionJson.isFile() || repair) {
            JsonObject manifest = Http.getJson("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
            String url = null;
            // The scan does not stop at a match, so the last entry with id 1.8.9 wins; with none,
            // installation fails.
            for (JsonElement e : manifest.getAsJsonArray("versions")) {
                if (e.getAsJsonObject().get("id").getAsString().equals("1.8.9")) {
                    url = e.getAsJsonObject().get("url").getAsString();
                }
            }
            if (url == null) throw new IOException("Version 1.8.9 introuvable chez Mojang");
            String raw = Http.get(url);
            versionDir.mkdirs();
            // The raw text is saved unchanged so later runs read it from disk instead of the
            // network.
            Files.write(versionJson.toPath(), raw.getBytes(UTF8));
            version = new JsonParser().parse(raw).getAsJsonObject();
        } else {
            version = readJson(versionJson);
        }

        // ---- Bibliothèques Minecraft + jar client ----
        List<Job> jobs = new ArrayList<Job>();
        List<File> natives = new ArrayList<File>();
        List<File> minecraftLibs = new ArrayList<File>();

        JsonObject cli = version.getAsJsonObject("downloads").getAsJsonObject("client");
        File clientJar = new File(versionDir, "1.8.9.jar");
        if (needs(clientJar, str(cli, "sha1"), cli.get("size").getAsLong())) {
            jobs.add(new Job(new String[]{str(cli, "url")}, clientJar, str(cli, "sha1"), cli.get("size").getAsLong()));
        }

        // The same OS string selects native classifiers below and is matched against rule os names
        // in allowed().
        String os = Config.osName();
        for (JsonElement le : version.getAsJsonArray("libraries")) {
            JsonObject lib = le.getAsJsonObject();
            if (!allowed(lib, os)) continue;
            JsonObject downloads = lib.getAsJsonObject("downloads");

            if (lib.has("natives")) {
                JsonObject nat = lib.getAsJsonObject("natives");
                if (!nat.has(os)) continue;
                // A classifier such as "natives-x-${arch}" becomes "natives-x-64" on a 64-bit
                // system and "natives-x-32" otherwise.
                String classifier = nat.get(os).getAsString().replace("${arch}", Config.is64() ? "64" : "32");
                if (downloads == null || !downloads.has("classifiers")
                        || !downloads.getAsJsonObject("classifiers").has(classifier)) continue;
                JsonObject art = downloads.getAsJsonObject("classifiers").getAsJsonObject(classifier);
                File f = new File(dir, "libraries/" + str(art, "path"));
                // Native jars are recorded even when already present, so extractNatives sees every
                // one of them.
                natives.add(f);
                if (needs(f, str(art, "sha1"), art.get("size").getAsLong())) {
                    jobs.add(new Job(new String[]{str(art, "url")}, f, str(art, "sha1"), art.get("size").getAsLong()));
                }
            }
            // A single library can contribute both a native classifier and a regular artifact.
            if (downloads != null && downloads.has("artifact")) {
                JsonObject art = downloads.getAsJsonObject("artifact");
                File f = new File(dir, "libraries/" + str(art, "path"));
                minecraftLibs.add(f);
                if (needs(f, str(art, "sha1"), art.get("size").getAsLong())) {
                    jobs.add(new Job(new String[]{str(art, "url")}, f, str(art, "sha1"), art.get("size").getAsLong()));
                }
            }
        }

        // ---- Bibliothèques Forge (manifeste embarqué) ----
        JsonObject forgeManifest;
        try (InputStreamReader manifest = new InputStreamReader(
                Installer.class.getResourceAsStream("forge-1.8.9.json"), UTF8)) {
            forgeManifest = new JsonParser().parse(manifest).getAsJsonObject();
        }
        List<File> forgeLibs = new ArrayList<File>();
        for (JsonElement le : forgeManifest.getAsJsonArray("libraries")) {
            JsonObject lib = le.getAsJsonObject();
            // Entries marked clientreq false are skipped; entries without the key are kept.
            if (lib.has("clientreq") && !lib.get("clientreq").getAsBoolean()) continue; // serveur uniquement
            String name = str(lib, "name");
            String path = mavenPath(name);
            File f = new File(dir, "libraries/" + path);
            forgeLibs.add(f);
            String sha1 = null;
            // Only the first listed checksum is used.
            if (lib.has("checksums")) sha1 = lib.getAsJsonArray("checksums").get(0).getAsString();
            if (!needs(f, sha1, 0)) continue;

            String[] urls;
            // Forge's jar is fetched under the "-universal" file name but saved at the plain Maven
            // path, and its sha1 is dropped, so repair mode never rehashes it.
            if (name.startsWith("net.minecraftforge:forge:")) {
                // Forge : on télécharge le jar « universal », sans contrôle sha1.
                urls = new String[]{ "https://maven.minecraftforge.net/" + path.replace(".jar", "-universal.jar") };
                sha1 = null;
            } else if (lib.has("url")) {
                // Libraries with a url key try mirrors 1, 2, 0; the rest try 0, 2, 1.
                urls = new String[]{ Config.LIB_MIRRORS[1] + path, Config.LIB_MIRRORS[2] + path, Config.LIB_MIRRORS[0] + path };
            } else {
                urls = new String[]{ Config.LIB_MIRRORS[0] + path, Config.LIB_MIRRORS[2] + path, Config.LIB_MIRRORS[1] + path };
            }
            jobs.add(new Job(urls, f, sha1, 0));
        }

        // ---- Configuration de log Mojang ----
        if (version.has("logging") && version.getAsJsonObject("logging").has("client")) {
            JsonObject lg = version.getAsJsonObject("logging").getAsJsonObject("client");
            JsonObject art = lg.getAsJsonObject("file");
            File f = new File(dir, "assets/log_configs/" + str(art, "id"));
            if (needs(f, str(art, "sha1"), art.get("size").getAsLong())) {
                jobs.add(new Job(new String[]{str(art, "url")}, f, str(art, "sha1"), art.get("size").getAsLong()));
            }
            // The argument points at the log config's fixed path even while its download is only
            // queued.
            r.logConfigArg = str(lg, "argument").replace("${path}", f.getAbsolutePath());
        }

        // Stage 1 downloads every job collected above in a single parallel batch.
        runJobs("Étape 1/3 · Minecraft et Forge…", jobs);

        // ---- Ressources (sons, langues) ----
        JsonObject ai = version.getAsJsonObject("assetIndex");
        r.assetIndex = str(ai, "id");
        File assetIndex = new File(dir, "assets/indexes/" + r.assetIndex + ".json");
        // The index is fetched right away, without progress reporting, because the object list is
        // read from it.
        if (needs(assetIndex, str(ai, "sha1"), ai.get("size").getAsLong())) {
            Http.download(str(ai, "url"), assetIndex, str(ai, "sha1"), null);
        }
        JsonObject objects = readJson(assetIndex).getAsJsonObject("objects");
        List<Job> assetJobs = new ArrayList<Job>();
        listener.status("Vérification des ressources…");
        for (Map.Entry<String, JsonElement> en : objects.entrySet()) {
            JsonObject o = en.getValue().getAsJsonObject();
            String hash = str(o, "hash");
            // Objects live under a folder named after the hash's first two characters, and the
            // hash doubles as the sha1 checked in repair mode.
            File f = new File(dir, "assets/objects/" + hash.substring(0, 2) + "/" + hash);
            long size = o.get("size").getAsLong();
            if (needs(f, hash, size)) {
                String url = "https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash;
                assetJobs.add(new Job(new String[]{url}, f, hash, size));
            }
        }
        runJobs("Étape 2/3 · Sons et langues…", assetJobs);

        // ---- Mod Solvotra géré ----
        r.modVersion = syncMods();

        // ---- Natives ----
        listener.status("Préparation des bibliothèques natives…");
        r.nativesDir = new File(dir, "natives/1.8.9");
        // Extraction runs after stage 1, which downloaded the native jars.
        extractNatives(natives, r.nativesDir);

        // ---- Classpath final (Forge d'abord l'emporte sur Minecraft) ----
        Set<String> seen = new HashSet<String>();
        // Deduplication is by file name, so a Minecraft library whose jar name matches a Forge one
        // is dropped, and the client jar is always added last.
        for (File f : forgeLibs) if (seen.add(f.getName())) r.classpath.add(f);
        for (File f : minecraftLibs) if (seen.add(f.getName())) r.classpath.add(f);
        r.classpath.add(clientJar);

        // Main class and arguments come from the Forge manifest, not from the Minecraft version
        // JSON.
        r.mainClass = str(forgeManifest, "mainClass");
        r.minecraftArguments = str(forgeManifest, "minecraftArguments");

        listener.progress(1, "");
        listener.status("Prêt");
        return r;
    }

    /** Met à jour le mod Solvotra d'après la config distante et supprime les jars qui ne sont plus gérés. */
    private String syncMods() throws IOException {
        listener.status("Mise à jour du mod Solvotra…");
        File modsDir = new File(dir, "mods");
        modsDir.mkdirs();
        // Lists, one per line, the mod file names that were managed on the previous run.
        File state = new File(dir, "launcher/mods-geres.txt");
        Set<String> previous = new LinkedHashSet<String>();
        if (state.isFile()) {
            for (String l : Files.readAllLines(state.toPath(), UTF8)) if (!l.trim().isEmpty()) previous.add(l.trim());
        }

        Set<String> wanted = new LinkedHashSet<String>();
        List<Job> jobs = new ArrayList<Job>();
        List<RemoteConfig.Mod> mods = remote.mods();
        for (RemoteConfig.Mod m : mods) {
            File f = new File(modsDir, m.file);
            // Canonical containment rejects names that escape the mods folder, such as "../x.jar".
            if (!isInside(modsDir, f)) throw new IOException("Nom de fichier de mod invalide : " + m.file);
            wanted.add(m.file);
            boolean needed;
            // Sans empreinte connue, on retélécharge à chaque fois.
            if (m.sha1 == null) needed = true;
            else needed = !(f.isFile() && m.sha1.equalsIgnoreCase(Http.sha1(f)));
            // Unlike needs(), mods with a sha1 are hashed on every run; without one they are
            // downloaded again each time.
            if (needed) {
                // A timestamp parameter makes each request URL distinct: "h/m.jar" becomes
                // "h/m.jar?t=<millis>" and "h/m?v=1" becomes "h/m?v=1&t=<millis>".
                String url = m.url + (m.url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
                jobs.add(new Job(new String[]{url}, f, m.sha1, m.size));
            }
        }
        try {
            runJobs("Étape 3/3 · Mod Solvotra…", jobs);
        } catch (IOException e) {
            // A failed download is tolerated only if every wanted mod file already exists.
            boolean allPresent = true;
            for (RemoteConfig.Mod m : mods) allPresent &= new File(modsDir, m.file).isFile();
            if (!allPresent) throw e; // sinon on lance avec la copie déjà présente
        }

        // Mods managed last time but no longer wanted are deleted, still only inside the mods
        // folder.
        for (String old : previous) {
            if (wanted.contains(old)) continue;
            File f = new File(modsDir, old);
            if (isInside(modsDir, f)) f.delete();
        }
        // Nettoyage des jars Solvotra qui ne sont plus gérés (renommés, en double…)
        File[] files = modsDir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                // Also removes any jar whose name starts with "solvotra" in any case and ends in
                // lower-case ".jar" when it is not wanted, even if it was never recorded.
                if (n.toLowerCase().startsWith("solvotra") && n.endsWith(".jar") && !wanted.contains(n)) f.delete();
            }
        }
        state.getParentFile().mkdirs();
        // The state file is overwritten with the wanted names in remote order, ready for the next
        // run's comparison.
        Files.write(state.toPath(), new ArrayList<String>(wanted), UTF8);

        return remote.modVersion();
    }

    /** Le fichier se trouve-t-il bien dans le dossier donné ? */
    private static boolean isInside(File base, File f) throws IOException {
        // Canonical paths resolve ".." and links before comparing.
        String b = base.getCanonicalPath();
        // The trailing separator stops "/game/mods" from accepting "/game/mods2/a.jar".
        if (!b.endsWith(File.separator)) b += File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    private void extractNatives(List<File> jars, File target) throws IOException {
        target.mkdirs();
        for (File jar : jars) {
            try (ZipFile z = new ZipFile(jar)) {
                Enumeration<? extends ZipEntry> en = z.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    String n = e.getName();
                    // Directories, META-INF entries and names containing ".." are never written.
                    if (e.isDirectory() || n.startsWith("META-INF") || n.contains("..")) continue;
                    File out = new File(target, n);
                    // An existing file with the entry's recorded size is kept; an unknown size of
                    // -1 never matches, so such entries are rewritten.
                    if (out.isFile() && out.length() == e.getSize()) continue;
                    out.getParentFile().mkdirs();
                    try (InputStream in = z.getInputStream(e); OutputStream o = new FileOutputStream(out)) {
                        // Copies in 16 KB chunks until read returns no more data.
                        byte[] b = new byte[16384];
                        int n2;
                        while ((n2 = in.read(b)) > 0) o.write(b, 0, n2);
                    }
                }
            }
        }
    }

    // ---------- règles & utilitaires ----------

    static boolean allowed(JsonObject lib, String os) {
        // A library with no rules is always allowed.
        if (!lib.has("rules")) return true;
        boolean allow = false;
        for (JsonElement re : lib.getAsJsonArray("rules")) {
            JsonObject rule = re.getAsJsonObject();
            boolean match = true;
            if (rule.has("os")) {
                JsonObject o = rule.getAsJsonObject("os");
                if (o.has("name") && !o.get("name").getAsString().equals(os)) match = false;
            }
            // Each matching rule overwrites the verdict, so the last match wins: with [allow,
            // disallow for os X] the library is refused on X and allowed elsewhere, and with no
            // match at all it is refused.
            if (match) allow = "allow".equals(str(rule, "action"));
        }
        return allow;
    }

    /**
     * "a.b:c:1.0" maps to "a/b/c/1.0/c-1.0.jar", and a fourth part is added as a suffix:
     * "a.b:c:1.0:x" gives "c-1.0-x.jar".
     */
    static String mavenPath(String coord) {
        String[] p = coord.split(":");
        String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + ".jar";
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
    }

    static String str(JsonObject o, String k) {
        // Returns null for a missing key or an explicit JSON null, so callers must handle null.
        return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsString() : null;
    }

    static JsonObject readJson(File f) throws IOException {
        // Reads the whole file as UTF-8 and requires a JSON object at the top level.
        return new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), UTF8)).getAsJsonObject();
    }

    static List<String> list(JsonArray a) {
        List<String> out = new ArrayList<String>();
        // A null array yields an empty list, and the result cannot be modified.
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return Collections.unmodifiableList(out);
    }
}
