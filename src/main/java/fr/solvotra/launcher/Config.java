package fr.solvotra.launcher;

import java.io.File;

/**
 * Réglages fixes du launcher : dossier du jeu, système, miroirs des bibliothèques.
 */
public final class Config {

    /** [0] bibliothèques Mojang, [1] Maven de Forge, [2] miroir public des bibliothèques Forge. */
    public static final String[] LIB_MIRRORS = {
            "https://libraries.minecraft.net/",
            "https://maven.minecraftforge.net/",
            "https://maven.creeperhost.net/"
    };

    private Config() {}

    /** Dossier des données du joueur : %APPDATA%\.solvotra, ~/Library/Application Support/solvotra ou ~/.solvotra. */
    public static File gameDir() {
        String home = System.getProperty("user.home");
        String os = osName();
        if (os.equals("windows")) {
            String appData = System.getenv("APPDATA");
            return new File(appData != null ? appData : home, ".solvotra");
        }
        if (os.equals("osx")) return new File(home, "Library/Application Support/solvotra");
        return new File(home, ".solvotra");
    }

    /** Nom du système tel que l'écrit le JSON de version Minecraft : windows, osx ou linux. */
    public static String osName() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "osx";
        return "linux";
    }

    public static boolean is64() {
        return System.getProperty("os.arch").contains("64");
    }
}
