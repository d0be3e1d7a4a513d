/*
 * Keeps the game's log in memory, capped at 5000 lines, and tells listeners on the Swing thread
 * when lines are added or cleared. feed turns raw output lines into entries. A log4j event tag
 * sets the current level and time, CDATA bodies (possibly spread over several lines) become
 * prefixed entries, and plain text passes through unchanged. The lock guards only lines and
 * listeners. The parse state in cdata, level and time depends on lines being fed in order.
 */
package fr.solvotra.launcher.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

/** Tampon en mémoire du journal du jeu + décodage des événements log4j XML.
 *  Les écouteurs sont notifiés sur le thread Swing. */
class ConsoleView {
    interface Listener { void appended(String line); void cleared(); }

    private final List<String> lines = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Non-null only while inside a CDATA block that has not yet reached "]]>".
     */
    private StringBuilder cdata;
    /**
     * The level and time from the latest event tag apply to every message that follows, until the
     * next tag.
     */
    private String level = "INFO", time = "";

    synchronized List<String> snapshot() { return new ArrayList<>(lines); }
    synchronized void addListener(Listener l) { listeners.add(l); }
    /** Abonne l'écouteur et rend la copie du tampon d'un seul tenant : aucune ligne ne tombe entre les deux. */
    synchronized List<String> snapshot(Listener l) { addListener(l); return snapshot(); }
    synchronized void removeListener(Listener l) { listeners.remove(l); }

    void clear() {
        final List<Listener> all;
        // Listeners are copied under the lock and notified outside it on the Swing thread, so a
        // listener can add or remove listeners without a concurrent change to the list.
        synchronized (this) { lines.clear(); all = new ArrayList<>(listeners); }
        SwingUtilities.invokeLater(() -> { for (Listener l : all) l.cleared(); });
    }

    void append(final String line) {
        final List<Listener> all;
        synchronized (this) {
            // Past 5000 lines, the oldest line is dropped, so the buffer holds only the newest
            // 5000.
            lines.add(line); if (lines.size() > 5000) lines.remove(0);
            all = new ArrayList<>(listeners);
        }
        SwingUtilities.invokeLater(() -> { for (Listener l : all) l.appended(line); });
    }

    /** Reçoit une ligne de la sortie, la décode et l'ajoute au tampon. */
    void feed(String raw) {
        // Continuation lines are kept untrimmed, joined with newlines, and any text after "]]>" on
        // the closing line is discarded.
        if (cdata != null) {
            int end = raw.indexOf("]]>");
            if (end >= 0) { cdata.append('\n').append(raw, 0, end); emit(cdata.toString()); cdata = null; }
            else cdata.append('\n').append(raw);
            return;
        }
        String s = raw.trim();
        if (s.startsWith("<log4j:Event")) {
            level = attr(s, "level", "INFO"); String t = attr(s, "timestamp", null);
            // The timestamp is read as epoch milliseconds and formatted as local HH:mm:ss. A
            // non-numeric value empties time, and a missing attribute keeps the previous time.
            if (t != null) try { time = new SimpleDateFormat("HH:mm:ss").format(new Date(Long.parseLong(t))); } catch (NumberFormatException ignored) { time = ""; }
        } else {
            int cs = s.indexOf("<![CDATA[");
            if (cs >= 0) {
                // 9 is the length of "<![CDATA["; with no closing marker on the same line,
                // collection continues on following lines.
                String rest = s.substring(cs + 9); int ce = rest.indexOf("]]>");
                if (ce >= 0) emit(rest.substring(0, ce)); else cdata = new StringBuilder(rest);
            } else if (!(s.startsWith("<") && s.endsWith(">")) && !s.isEmpty()) {
                append(raw);   // sortie texte brute
            }
        }
    }

    private void emit(String message) {
        // Each non-blank line of a message becomes its own entry with the same prefix, for example
        // "[12:03:04] [WARN] text".
        for (String line : message.split("\n")) {
            if (line.trim().isEmpty()) continue;
            append("[" + time + "] [" + level + "] " + line);
        }
    }
    private static String attr(String ev, String name, String def) {
        // The attribute is found by plain substring search for name=". The value start skips that
        // '=' and the opening quote, and def is returned when the attribute or its closing quote
        // is missing.
        int i = ev.indexOf(name + "=\""); if (i < 0) return def;
        int s = i + name.length() + 2, e = ev.indexOf('"', s); return e < 0 ? def : ev.substring(s, e);
    }
}
