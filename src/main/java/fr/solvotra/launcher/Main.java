/*
 * Starts the launcher. It sets font and scaling properties, creates the game directory from
 * Config.gameDir and sends stderr and uncaught exceptions to logs/launcher.log. Then it applies
 * the look and feel and Theme and opens LauncherFrame on the event dispatch thread. A separate
 * thread updates the taskbar icon file at the same time, and the window never waits for it.
 */
package fr.solvotra.launcher;

import fr.solvotra.launcher.ui.LauncherFrame;
import fr.solvotra.launcher.ui.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class Main {

    private Main() {}

    public static void main(String[] args) {
        // Texte net dès le premier pixel : antialiasing des polices activé.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        // Mise à l'échelle de l'interface selon le DPI système.
        System.setProperty("sun.java2d.uiScale.enabled", "true");

        final File dir = Config.gameDir();
        dir.mkdirs();

        // Filet de sécurité : quoi qu'il arrive, noter les erreurs dans un journal.
        try {
            File log = new File(dir, "logs/launcher.log");
            log.getParentFile().mkdirs();
            // Autoflush writes each line right away; the stream does not append, so each start
            // overwrites the previous log.
            final PrintStream out = new PrintStream(new FileOutputStream(log), true, "UTF-8");
            System.setErr(out);
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) { e.printStackTrace(out); }
            });
        } catch (Exception ignore) {}

        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); } catch (Exception ignore) {}
        Theme.init();

        // Icône de la barre des tâches : téléchargée en tâche de fond et remplacée
        // seulement si elle a changé (comparaison SHA-1). Le launcher ne l'attend jamais.
        new Thread(new Runnable() {
            public void run() {
                try {
                    File ico = new File(dir, "app/solvotra.ico");
                    // Does nothing unless app/ already exists; this thread never creates it.
                    if (!ico.getParentFile().isDirectory()) return;
                    File tmp = new File(dir, "app/solvotra.ico.new");
                    // Downloads to a side file first, so a failed download leaves the current icon
                    // untouched; the timestamp makes every request URL different.
                    Http.download("https://downloads.example/launcher/icone.ico?t="
                            + System.currentTimeMillis(), tmp, null, null);

                    boolean same = ico.isFile()
                            && Http.sha1(ico).equals(Http.sha1(tmp));
                    // When the content is identical, the download is discarded and the existing
                    // file is kept.
                    if (same) { tmp.delete(); return; }

                    ico.delete();
                    tmp.renameTo(ico);

                    // Windows : rafraîchit le cache des icônes.
                    if (Config.osName().equals("windows")) {
                        try { new ProcessBuilder("ie4uinit.exe", "-show").start(); } catch (Exception ignore) {}
                    }
                } catch (Exception ignore) {
                    // pas grave : on garde l'icône actuelle
                }
            }
        }, "solvotra-icone").start();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    new LauncherFrame(dir).setVisible(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null,
                            "Le launcher Solvotra n'a pas pu démarrer :\n" + e,
                            "Solvotra", JOptionPane.ERROR_MESSAGE);
                    // Exits explicitly, because no window is left for the user to close.
                    System.exit(1);
                }
            }
        });
    }
}
