/*
 * Loads the launcher's JSON configuration, either from a local file named by a system property or
 * over HTTP, and caches the raw text under the given root. If that fails, it falls back to the
 * cache or to an empty object, so load never throws. The instance keeps the parsed object and each
 * accessor reads it on demand through Installer.str, with its own defaults for absent fields. Mod
 * and News are plain holders filled by mods() and news().
 */
package fr.solvotra.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote configuration for the launcher, downloaded at startup and cached
 * locally for offline use.
 */
public class RemoteConfig
{
    /**
     * One download entry; size stays 0 when the entry has no "size" field.
     */
    public static class Mod
    {
        public String file, url, sha1;
        public long size;
    }

    public static class News
    {
        public String title, date, text, tag;
    }

    /** Parsed configuration (empty if nothing could be loaded) */
    private final JsonObject json;
    /**
     * True only when a fresh copy was parsed and written to the cache; a cache write failure also
     * ends up false.
     */
    public final boolean online;

    private RemoteConfig(JsonObject json, boolean online)
    {
        this.json = json;
        this.online = online;
    }

    /**
     * Reloads the configuration, falling back to the cache from a previous run
     * if necessary -- a failure should never prevent the launcher from opening.
     */
    public static RemoteConfig load(File root)
    {
        File cache = new File(root, "launcher/launcher-cache.json");
        Charset utf8 = Charset.forName("UTF-8");

        try
        {
            String raw;
            // When set, this file replaces the network fetch, and its content still overwrites the
            // cache below.
            String override = System.getProperty("solvotra.remoteFile");
            if(override != null)
                raw = new String(Files.readAllBytes(new File(override).toPath()), utf8);
            else
            {
                // The timestamp gives every request a distinct URL, so a cached response is not
                // reused.
                String url = "https://downloads.example/launcher/launcher.json?t=" + System.currentTimeMillis();
                raw = Http.get(url);
            }

            // Parsing comes before the cache write, so text that is not a JSON object throws here
            // and never replaces a good cache.
            JsonObject obj = new JsonParser().parse(raw).getAsJsonObject();
            cache.getParentFile().mkdirs();
            // If this write fails, the catch below serves the older cache instead, with online
            // false.
            Files.write(cache.toPath(), raw.getBytes(utf8));
            return new RemoteConfig(obj, true);
        }
        catch(Exception e)
        {
            try
            {
                if(cache.isFile())
                {
                    String raw = new String(Files.readAllBytes(cache.toPath()), utf8);
                    return new RemoteConfig(new JsonParser().parse(raw).getAsJsonObject(), false);
                }
            }
            catch(Exception ignored) {}
            // With an empty object every accessor returns its default, so callers need no null
            // checks on the instance.
            return new RemoteConfig(new JsonObject(), false);
        }
    }

    public String clientId()
    {
        // The system property wins as given, untrimmed and even when empty.
        String override = System.getProperty("solvotra.clientId");
        if(override != null) return override;
        String id = Installer.str(json, "clientId");
        // A blank value such as "  " becomes null rather than an empty id.
        return id == null || id.trim().isEmpty() ? null : id.trim();
    }

    /** Version of the mod announced by the configuration ("?" if unknown) */
    public String modVersion()
    {
        String v = Installer.str(json, "modVersion");
        return v == null ? "?" : v;
    }

    /** Launcher version published remotely, if any. */
    public String launcherVersion()
    {
        return Installer.str(json, "launcherVersion");
    }

    /** Server address, with a built-in default if none is published. */
    public String server()
    {
        String s = Installer.str(json, "server");
        // A value of "  " or a missing field both give the built-in address.
        return s == null || s.trim().isEmpty() ? "game-server.example" : s.trim();
    }

    /** Optional message banner (field "message"). */
    public String banner()
    {
        return Installer.str(json, "message");
    }

    /**
     * The mods to download: from the "mods" array if specified, otherwise a
     * single Solvotra.jar. File names containing a path separator are ignored.
     */
    public List<Mod> mods()
    {
        List<Mod> list = new ArrayList<Mod>();
        if(json.has("mods"))
        {
            // A "mods" value that is not an array, or an element that is not an object, throws out
            // of this method.
            for(JsonElement el : json.getAsJsonArray("mods"))
            {

                JsonObject m = el.getAsJsonObject();

                Mod mod = new Mod();
                mod.file = Installer.str(m, "file");
                mod.url = Installer.str(m, "url");
                mod.sha1 = Installer.str(m, "sha1");
                mod.size = m.has("size") ? m.get("size").getAsLong() : 0;

                // Entries without a file or url are dropped silently, and so are names like
                // "sub/a.jar" or "sub\a.jar".
                if(mod.file != null
                && mod.url != null
                && !mod.file.contains("/")
                && !mod.file.contains("\\"))
                {
                    list.add(mod);
                }
            }
        }
        // Reached when "mods" is absent, empty or wholly rejected; the fallback entry has a null
        // sha1 and size 0.
        if(list.isEmpty())
        {
            Mod mod = new Mod();
            mod.file = "Solvotra.jar";
            mod.url = "https://downloads.example/launcher/Solvotra.jar";
            list.add(mod);
        }
        return list;
    }

    /** The launcher's news, published remotely without a client update. */
    public List<News> news()
    {
        List<News> list = new ArrayList<News>();
        if(json.has("news"))
            for(JsonElement el : json.getAsJsonArray("news"))
            {
                JsonObject n = el.getAsJsonObject();
                News news = new News();
                news.title = Installer.str(n, "title");
                news.date = Installer.str(n, "date");
                news.text = Installer.str(n, "text");
                news.tag = Installer.str(n, "tag");
                // Only title is required; date, text and tag may stay null.
                if(news.title != null) list.add(news);
            }
        return list;
    }

}
