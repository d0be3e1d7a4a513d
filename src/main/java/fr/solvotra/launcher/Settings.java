/*
 * User preferences stored as pretty-printed JSON through Gson, where the public fields are the
 * persisted values. load reads the file or falls back to defaults, clamps a few values and
 * remembers the file. save writes back to that same file, so it only works on an instance obtained
 * from load; on a directly constructed one the null file makes it silently do nothing.
 */
package fr.solvotra.launcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * User preferences of the launcher, stored in launcher/reglages.json.
 *
 * Each field is in Mo/MB, a Boolean, or a string. The default RAM is chosen
 * according to the memory of the detected machine (see below).
 */
public class Settings
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** RAM allocated to the game (Mo/MB) */
    public int ramMo = defaultRam();
    /** Close the launcher as soon as Minecraft opens */
    public boolean closeOnLaunch = true;
    /** Join the server as soon as Minecraft opens */
    public boolean joinServer = true;
    /** Use Optifine with the game */
    public boolean useOptifine = true;
    /** Show the console (useful for diagnosis) */
    public boolean showConsole = false;
    /** Start Minecraft in full screen rather than in a window */
    public boolean fullscreen = false;
    /** Window size used when fullscreen is disabled */
    public int width = 1280, height = 720;
    /** Additional JVM arguments, entered free-form */
    public String javaArgs = "";

    /**
     * Transient, so Gson neither writes nor reads it; load sets it after parsing.
     */
    private transient File file;

    /** Default RAM, in steps according to the machine's physical memory. */
    static int defaultRam()
    {
        long mo = totalMemoryMo();
        // E.g. 16384 MB gives 4096, 8192 MB gives 3072 and 4096 MB gives 2048.
        if(mo >= 12000) return 4096;
        if(mo >= 7000)  return 3072;
        return 2048;
    }

    /** Physical memory of the machine, in Mo/MB (8 Go assumed if unknown) */
    public static long totalMemoryMo()
    {
        try
        {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if(os instanceof com.sun.management.OperatingSystemMXBean)
                return ((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize() / (1024 * 1024);
        }
        catch(Throwable t) { /* API indisponible selon la JVM */ }
        // With the fallback of 8192, defaultRam picks 3072.
        return 8192;
    }

    /** Loads the settings, falling back on the defaults if the file is missing/corrupted. */
    public static Settings load(File root)
    {
        File file = new File(root, "launcher/reglages.json");
        Settings s = null;
        try
        {
            if(file.isFile())
                s = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8")), Settings.class);
        }
        catch(Exception e) { /* fichier corrompu : on repart des défauts */ }
        if(s == null) s = new Settings();
        // Enforces a floor of 1024 MB with no upper bound.
        if(s.ramMo < 1024) s.ramMo = 1024;
        // Covers an explicit null for javaArgs in the JSON.
        if(s.javaArgs == null) s.javaArgs = "";
        s.file = file;
        return s;
    }

    public void save()
    {
        try
        {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), GSON.toJson(this).getBytes(Charset.forName("UTF-8")));
        }
        catch(Exception e) { /* non sauvegardé : pas grave */ }
    }
}
