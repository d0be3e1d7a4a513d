/*
 * Starts the game as a child process and reports its output line by line, then its exit code.
 * launch gets the argument list from command, starts the process in dir with stderr merged into
 * stdout, and hands the stream to a background thread named "solvotra-jeu". That thread calls
 * Output.line for each line and then Output.exited once, so both callbacks run on that thread and
 * not on the caller's. command needs an Installer.Result whose java, nativesDir, classpath,
 * mainClass, minecraftArguments and assetIndex are filled in, while logConfigArg may be null.
 */
package fr.solvotra.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Démarre Minecraft avec les fichiers préparés par l'Installer et transmet sa sortie, ligne par
 * ligne, puis son code de sortie.
 */
public final class GameLauncher {

    public interface Output {
        void line(String text);
        void exited(int code);
    }

    private GameLauncher() {}

    public static Process launch(File dir, Installer.Result files, Settings settings, String name, String uuid,
                                 String token, ServerAddress direct, final Output out) throws IOException {
        // Merging stderr into stdout lets a single thread drain both streams, so the child never
        // blocks on a full, unread stderr pipe.
        final Process p = new ProcessBuilder(command(dir, files, settings, name, uuid, token, direct))
                .directory(dir).redirectErrorStream(true).start();
        new Thread(new Runnable() {
            public void run() {
                // Output is decoded as UTF-8 whatever the platform's default charset.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")))) {
                    String l;
                    while ((l = r.readLine()) != null) out.line(l);
                } catch (IOException ignored) {}
                // waitFor runs only after the read loop has ended, either at end of stream or on
                // an IOException; an interruption reports -1.
                int code;
                try { code = p.waitFor(); } catch (InterruptedException e) { code = -1; }
                // exited is called after every line that was read has gone to line.
                out.exited(code);
            }
        }, "solvotra-jeu").start();
        // The thread already owns the process output, so callers must not read getInputStream
        // themselves.
        return p;
    }

    static List<String> command(File dir, Installer.Result files, Settings settings, String name, String uuid,
                                String token, ServerAddress direct) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(files.java.getPath());
        // For example, ramMo 2048 gives "-Xmx2048M".
        cmd.add("-Xmx" + settings.ramMo + "M");
        cmd.add("-Djava.library.path=" + files.nativesDir.getAbsolutePath());
        if (files.logConfigArg != null) cmd.add(files.logConfigArg);
        // The user arguments are trimmed and split on runs of whitespace. "  -Dsolvotra.extra=oui
        // -Xss2M " gives two arguments, and an empty setting gives [""], which is skipped. Quotes
        // are not honoured, so a value containing spaces is split.
        for (String a : settings.javaArgs.trim().split("\\s+")) if (!a.isEmpty()) cmd.add(a);
        // Entries are joined with File.pathSeparator, which is ':' on Unix and ';' on Windows.
        StringBuilder cp = new StringBuilder();
        for (File f : files.classpath) {
            if (cp.length() > 0) cp.append(File.pathSeparator);
            cp.append(f.getAbsolutePath());
        }
        cmd.add("-cp");
        cmd.add(cp.toString());
        cmd.add(files.mainClass);
        // Template tokens are split on single spaces, and the empty tokens that double spaces
        // leave are skipped. Each token has its known placeholders replaced; the version is fixed
        // at "1.8.9" and the user properties at "{}". Any other placeholder stays literal.
        for (String a : files.minecraftArguments.split(" ")) {
            if (a.isEmpty()) continue;
            cmd.add(a.replace("${auth_player_name}", name)
                    .replace("${version_name}", "1.8.9")
                    .replace("${game_directory}", dir.getAbsolutePath())
                    .replace("${assets_root}", new File(dir, "assets").getAbsolutePath())
                    .replace("${assets_index_name}", files.assetIndex)
                    .replace("${auth_uuid}", uuid)
                    .replace("${auth_access_token}", token)
                    .replace("${user_properties}", "{}")
                    .replace("${user_type}", "msa"));
        }
        // Connection arguments go only when a server is given: "--server host --port port", for
        // example "--server mc.test --port 25570".
        if (direct != null) {
            cmd.add("--server");
            cmd.add(direct.host);
            cmd.add("--port");
            cmd.add(String.valueOf(direct.port));
        }
        // Size arguments and --fullscreen are exclusive, and either comes last in the list.
        if (settings.fullscreen) {
            cmd.add("--fullscreen");
        } else {
            cmd.add("--width");
            cmd.add(String.valueOf(settings.width));
            cmd.add("--height");
            cmd.add(String.valueOf(settings.height));
        }
        return cmd;
    }
}
