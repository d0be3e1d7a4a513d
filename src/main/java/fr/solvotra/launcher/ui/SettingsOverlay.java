/*
 * Builds the settings panel on the Overlay card at fixed pixel positions. Each control writes
 * straight into the shared frame.settings object as it changes. Nothing is saved to disk until
 * onClosed runs, and that is also the only moment the Java arguments field is read back. The
 * repair button asks the frame for a repair and then closes the panel.
 */
package fr.solvotra.launcher.ui;

import fr.solvotra.launcher.OptiFine;
import fr.solvotra.launcher.Settings;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;

/** Réglages : mémoire, options du lancement, arguments Java, OptiFine et réparation. Enregistrés à la fermeture. */
class SettingsOverlay extends Overlay {

    SettingsOverlay(final LauncherFrame frame) {
        super("Réglages", 560, 520);
        final Settings s = frame.settings;

        final JLabel ramLabel = label("Mémoire allouée : " + LauncherFrame.ram(s.ramMo), 70);
        // The slider runs from 1024 MB up to total memory rounded down to a multiple of 512. For
        // example, 16300 MB gives 31 × 512 = 15872.
        final Widgets.RamSlider ram = new Widgets.RamSlider(1024, (int) (Settings.totalMemoryMo() / 512) * 512, s.ramMo);
        ram.setBounds(28, 84, cw - 56, 44);
        // The label is refreshed on every move, so it always shows the value held in s.ramMo.
        ram.onChange(() -> {
            s.ramMo = ram.value();
            ramLabel.setText("Mémoire allouée : " + LauncherFrame.ram(s.ramMo));
        });
        card.add(ram);

        final Widgets.Toggle fullscreen = toggle("Plein écran", null, s.fullscreen, 136);
        fullscreen.onChange(() -> s.fullscreen = fullscreen.isOn());
        final Widgets.Toggle closeOnLaunch = toggle("Fermer le launcher au lancement du jeu", null, s.closeOnLaunch, 180);
        closeOnLaunch.onChange(() -> s.closeOnLaunch = closeOnLaunch.isOn());
        final Widgets.Toggle join = toggle("Rejoindre le serveur Solvotra directement", null, s.joinServer, 224);
        join.onChange(() -> s.joinServer = join.isOn());
        File stored = OptiFine.stored(frame.dir);
        // The hint shows the stored file's label, or "non installé" when OptiFine.stored returns
        // null.
        final Widgets.Toggle optifine = toggle("OptiFine", stored != null ? OptiFine.label(stored) : "non installé",
                s.useOptifine, 268);
        optifine.onChange(() -> s.useOptifine = optifine.isOn());
        final Widgets.Toggle console = toggle("Afficher la console au lancement", null, s.showConsole, 312);
        console.onChange(() -> s.showConsole = console.isOn());

        label("Arguments Java", 372);
        final JTextField args = Widgets.field(s.javaArgs);
        args.setBounds(28, 384, cw - 56, 34);
        card.add(args);

        Btn page = new Btn("Télécharger OptiFine", Btn.Style.LINK, () -> LauncherFrame.open(OptiFine.PAGE));
        page.setBounds(20, ch - 62, 200, 42);
        card.add(page);
        // The repair request is made before close, so it is in place when the closing callbacks
        // run.
        Btn repair = new Btn("Réparer le jeu", Btn.Style.GHOST, () -> { frame.requestRepair(); close(); });
        repair.setBounds(cw - 28 - 180, ch - 62, 180, 42);
        card.add(repair);

        onClosed(() -> {
            // Edits to the text field reach Settings only here, trimmed of outer spaces; closing
            // is what makes them take effect.
            s.javaArgs = args.getText().trim();
            s.save();
        });
    }

    /**
     * The label is placed 14 pixels above y so that it sits over the control at y. For example, y
     * = 70 draws from 56, and the slider follows at 84.
     */
    private JLabel label(String text, int y) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.medium(13.5f));
        l.setForeground(Theme.TEXT_DIM);
        l.setBounds(28, y - 14, cw - 56, 18);
        card.add(l);
        return l;
    }

    /**
     * Toggles are 40 pixels high; the callers space them 44 pixels apart, from 136 to 312.
     */
    private Widgets.Toggle toggle(String text, String hint, boolean on, int y) {
        Widgets.Toggle t = new Widgets.Toggle(text, hint, on);
        t.setBounds(28, y, cw - 56, 40);
        card.add(t);
        return t;
    }
}
