/*
 * Shows the game log live in a read-only text area on an Overlay card. The area is first filled
 * from a snapshot of the shared ConsoleView buffer, taken as it subscribes a listener that appends
 * each new line, or empties the text on clear; it unsubscribes when the overlay closes. The
 * buttons copy the whole text, open the logs folder under frame.dir, or close the overlay.
 */
package fr.solvotra.launcher.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/** Overlay « Console » : le journal en direct du jeu, avec copie rapide et accès
 *  au dossier des logs. Lit le {@link ConsoleView} partagé. */
class ConsoleOverlay extends Overlay {
    private final JTextArea area = new JTextArea();
    private final ConsoleView.Listener listener;

    ConsoleOverlay(LauncherFrame frame) {
        super("Console du jeu", 940, 560);
        area.setEditable(false); area.setOpaque(true);
        area.setBackground(new Color(0x0E0A1A)); area.setForeground(new Color(0xC9D4C4));
        area.setCaretColor(Theme.GOLD); area.setSelectionColor(Theme.alpha(Theme.AMBER, 0.45));
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        area.setLineWrap(true); area.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        listener = new ConsoleView.Listener() {
            @Override public void appended(String line) {
                try { area.getDocument().insertString(area.getDocument().getLength(), line + "\n", null);
                    // Once the document passes 600000 characters, the first 100000 are dropped;
                    // the cut can fall in the middle of a line.
                    if (area.getDocument().getLength() > 600000) area.getDocument().remove(0, 100000);
                } catch (BadLocationException ignored) {}
                // Keeping the caret at the end makes the area scroll automatically to each new
                // line.
                area.setCaretPosition(area.getDocument().getLength());
            }
            @Override public void cleared() { area.setText(""); }
        };
        StringBuilder ini = new StringBuilder();
        // The initial text comes from a copied list, taken in the same step as the listener is
        // subscribed so no line falls between the two; the buffer is not locked while the string
        // is built.
        for (String l : frame.console.snapshot(listener)) ini.append(l).append('\n');
        // A placeholder is shown when the buffer is empty; later lines are appended below it, and
        // only a clear removes it.
        if (ini.length() == 0) ini.append("Rien pour l'instant : le journal du jeu s'affichera ici quand tu lanceras Solvotra.\n");
        area.setText(ini.toString());
        JScrollPane sp = new JScrollPane(area); Widgets.style(sp);
        sp.setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255, 25)));
        // The scroll pane takes the card's width less 28 px margins on each side, leaving room for
        // the title above and the button row below.
        sp.setBounds(28, 64, cw - 56, ch - 140); card.add(sp);
        // The caret is moved to the end so the view opens scrolled to the newest line.
        area.setCaretPosition(area.getDocument().getLength());

        // Unsubscribing on close stops a closed overlay from receiving lines and from being kept
        // alive by the listener list.
        onClosed(() -> frame.console.removeListener(listener));

        Btn copier = new Btn("Copier tout", Btn.Style.GHOST, () ->
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(area.getText()), null));
        copier.setBounds(28, ch - 62, 150, 40); card.add(copier);
        Btn dossier = new Btn("Dossier des journaux", Btn.Style.GHOST,
                () -> LauncherFrame.openFolder(new File(frame.dir, "logs")));
        dossier.setBounds(188, ch - 62, 200, 40); card.add(dossier);
        Btn fermer = new Btn("Fermer", Btn.Style.PRIMARY, this::close);
        fermer.setBounds(cw - 28 - 140, ch - 62, 140, 40); card.add(fermer);
    }
}
