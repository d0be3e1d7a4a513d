package fr.solvotra.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Gestion d'OptiFine. Le launcher garde sa propre copie dans optifine/ : il la prend dans les
 * dossiers « Téléchargements »/Bureau de l'utilisateur, dans mods/, ou la télécharge depuis
 * optifine.net. Pour l'activer, il recopie cette copie dans mods/.
 */
public final class OptiFine {
    public static final String FILE = "OptiFine_1.8.9_HD_U_M5.jar";
    /** Page officielle, ouverte directement sur la ligne 1.8.9 HD U M5. */
    public static final String PAGE = "https://optifine.net/adloadx?f=OptiFine_1.8.9_HD_U_M5.jar";

    private OptiFine() {}

    /** Un nom qui ressemble à un fichier OptiFine 1.8.9 (HD U M5, ou préversion de la ligne). */
    private static boolean looksLike(String name) {
        String n = name.toLowerCase();
        if (!n.endsWith(".jar")) return false;
        return n.startsWith("optifine_1.8.9") || n.startsWith("preview_optifine_1.8.9");
    }

    /** L'OptiFine déjà en magasin (dossier optifine/), ou null. */
    public static File stored(File gameDir) {
        File dir = new File(gameDir, "optifine");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) if (looksLike(f.getName()) && f.isFile()) return f;
        }
        return null;
    }

    /** Nom lisible d'un fichier OptiFine, ex. « OptiFine 1.8.9 HD U M5 ». */
    public static String label(File f) {
        String n = f.getName().replace(".jar", "").replace("preview_", "");
        return n.replace('_', ' ');
    }

    /** Cherche un OptiFine 1.8.9 téléchargé (Téléchargements/Bureau). Le plus récent gagne. */
    public static File findDownloaded() {
        String home = System.getProperty("user.home");
        String[] dirs = { "Downloads", "Téléchargements", "Desktop", "Bureau", "OneDrive/Desktop", "OneDrive/Bureau" };
        File best = null;
        for (String d : dirs) {
            File dir = new File(home, d);
            File[] files = dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                if (!f.isFile() || !looksLike(f.getName()) || f.length() < 100000) continue;
                if (best == null || f.lastModified() > best.lastModified()) best = f;
            }
        }
        return best;
    }

    /** Un vrai OptiFine contient des entrées optifine/ ou net/optifine/. */
    private static boolean valid(File jar) {
        ZipFile z = null;
        try {
            z = new ZipFile(jar);
            Enumeration<? extends ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if (n.startsWith("optifine/") || n.startsWith("net/optifine/")) return true;
            }
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (z != null) try { z.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Importe l'OptiFine 1.8.9 le plus récent trouvé dans les Téléchargements (ou, à défaut, celui de mods/)
     * vers optifine/, en remplaçant tout ancien. Renvoie la copie, ou null si aucun OptiFine valide n'a été trouvé.
     */
    public static File importDownloaded(File gameDir) {
        File src = findDownloaded();
        if (src == null) {
            // OptiFine déjà accroché dans mods/ : on le reprend dans notre magasin.
            File[] mods = new File(gameDir, "mods").listFiles();
            if (mods != null) for (File m : mods) if (looksLike(m.getName()) && m.isFile()) src = m;
        }
        if (src == null || !valid(src)) return null;
        try {
            File dir = new File(gameDir, "optifine");
            dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) if (!f.getName().equals(src.getName())) f.delete();
            File dst = new File(dir, src.getName());
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return dst;
        } catch (IOException e) {
            return null;
        }
    }

    private static final String BROWSER_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    /**
     * Télécharge OptiFine tout seul : on lit la page comme un navigateur, on en sort le lien de
     * téléchargement, on récupère le .jar et on vérifie qu'il contient bien OptiFine avant de
     * l'accepter. Si le lien n'est pas reconnu ou en cas d'erreur, renvoie null.
     */
    public static File autoDownload(File gameDir) {
        try {
            Map<String, String> hdr = new HashMap<String, String>();
            hdr.put("User-Agent", BROWSER_UA);
            String page = Http.get(PAGE, hdr);
            Matcher m = Pattern.compile("downloadx\\?f=[^'\"<> ]+?&(?:amp;)?x=[0-9a-fA-F]+").matcher(page);
            if (!m.find()) return null;
            String dl = "https://optifine.net/" + m.group().replace("&amp;", "&");

            File dir = new File(gameDir, "optifine");
            dir.mkdirs();
            File dst = new File(dir, FILE);
            Map<String, String> dh = new HashMap<String, String>();
            dh.put("User-Agent", BROWSER_UA);
            dh.put("Referer", PAGE);
            Http.download(dl, dst, null, null, dh);
            if (valid(dst)) {
                File[] old = dir.listFiles();
                if (old != null) for (File f : old) if (!f.getName().equals(dst.getName())) f.delete();
                return dst;
            }
            dst.delete();
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Applique l'option : si activé, recopie OptiFine dans mods/ (et retire tout autre OptiFine) ;
     * sinon retire OptiFine de mods/. Renvoie la copie d'OptiFine du magasin, ou null.
     */
    public static File apply(File gameDir, boolean on) throws IOException {
        File mods = new File(gameDir, "mods");
        File src = on ? stored(gameDir) : null;
        // Pas encore en magasin ? on l'importe depuis les Téléchargements…
        if (on && src == null) src = importDownloaded(gameDir);
        // …puis, en dernier recours, on tente le téléchargement automatique.
        if (on && src == null) src = autoDownload(gameDir);

        // Nettoie d'abord les anciens OptiFine de mods/.
        File[] cur = mods.listFiles();
        if (cur != null) {
            for (File f : cur) if (looksLike(f.getName()) && (src == null || !f.getName().equals(src.getName()))) f.delete();
        }
        if (src == null) return null;

        File dst = new File(mods, src.getName());
        if (!dst.isFile() || dst.length() != src.length()) {
            mods.mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return src;
    }
}
