/*
 * Runs a Microsoft sign-in inside an overlay card, either by a device code the player pastes on a
 * web page or by a browser sign-in page, and shows each stage in a single painted Body. start
 * resets the shared fields and launches a background thread for the chosen mode. That thread calls
 * MicrosoftAuth and hands every screen update back to the Swing event thread through invokeLater,
 * ending in success or fail. Each attempt captures a generation number, and stale() compares it
 * with gen so threads from a replaced, cancelled or closed attempt stop touching the UI. Body
 * picks what to paint from error, code, done and message, in that order of priority.
 */
package fr.solvotra.launcher.ui;

import fr.solvotra.launcher.Account;
import fr.solvotra.launcher.MicrosoftAuth;
import fr.solvotra.launcher.RemoteConfig;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

// ------------------------------------------------------------------ connexion Microsoft guidée, tout rendu par le launcher.
//
// Connexion par code "appareil" par défaut, connexion dans le navigateur en
// alternative. Tout s'affiche dans le launcher.
//
// Sans client_id, le launcher affiche un message clair en français au lieu
// d'une erreur technique.
class LoginOverlay extends Overlay {
    /**
     * Supplies the remote config holding the client id, the account store that success writes to,
     * and the accountChanged callback.
     */
    private final LauncherFrame frame;

    /** Invalide tous les threads lancés par un essai précédent (Annuler, nouvel essai). */
    private volatile boolean cancelled;
    /**
     * Raised by start and by closing; an attempt whose captured number no longer equals gen is
     * treated as abandoned.
     */
    private volatile int gen;

    private final Body body = new Body();
    /**
     * Primary button whose label and action are replaced at every stage: copy code, reopen page,
     * continue, retry or acknowledge.
     */
    private final Btn main;
    /**
     * Link button that switches between device-code and browser modes and restarts the attempt.
     */
    private final Btn alt;
    private final Widgets.Spinner spinner = new Widgets.Spinner();

    private boolean browserMode = false;   // false : appareil (code), true : navigateur
    /**
     * Written from the worker thread when the browser flow opens its page, and read by the reopen
     * button; null until then.
     */
    private String authUrl;

    // vers quoi le copier-coller du code et les boutons renvoient
    private String code;
    private String uri;
    private String message;     // texte courant
    /**
     * When non-null, Body paints this text and nothing else; start clears it.
     */
    private String error;
    private boolean done;

    LoginOverlay(LauncherFrame frame) {
        super("Connexion Microsoft", 500, 400);
        this.frame = frame;
        // A click on the dimmed backdrop must not abort a sign-in in progress, so only the buttons
        // close this overlay.
        setCloseOnScrim(false);

        // Body fills the space between the title and the buttons, with 28 px margins on both
        // sides, hence cw - 56.
        body.setBounds(28, 60, cw - 56, 228);
        card.add(body);

        // Starts with no label or action; every stage sets both before making it visible.
        main = new Btn("", Btn.Style.PRIMARY, null);
        main.setBounds(28, 312, cw - 56, 46);
        card.add(main);

        alt = new Btn("", Btn.Style.LINK, new Runnable() {
            @Override
            public void run() {
                // Flipping the mode and then calling start raises gen, so the thread of the
                // previous mode finds itself stale and stops.
                browserMode = !browserMode;
                start();
            }
        });
        alt.setBounds(28, 362, cw - 56, 26);
        card.add(alt);

        onClosed(new Runnable() { @Override public void run() {
            // cancelled is never reset, so once closed every attempt of this overlay stays stale.
            cancelled = true;
            gen++;   // les essais en cours n'agissent plus sur une fenêtre fermée
        }});

        // The first attempt begins as soon as the overlay is built, in device-code mode by
        // default.
        start();
    }

    /** Les actions d'un essai ne s'exécutent que si c'est encore l'essai courant. */
    private boolean stale(int myGen) {
        // Example: an attempt started with myGen 3 stays live until the mode toggle or Retry moves
        // gen to 4, or the overlay closes.
        return cancelled || myGen != gen;
    }

    private void start() {
        // Pre-increment so this attempt owns the new value and any earlier worker now fails
        // stale().
        final int myGen = ++gen;
        // Clearing the results makes Body fall back to the neutral screen while the new attempt
        // loads; message is overwritten by the mode-specific start.
        error = null; code = null; done = false; authUrl = null;
        // Both buttons stay hidden while the spinner shows, so nothing can be clicked until the
        // worker reports back.
        card.add(spinner);
        main.setVisible(false);
        alt.setVisible(false);

        final RemoteConfig remote = frame.remote;
        // A missing remote config is handled the same way as a missing client id.
        final String clientId = (remote != null) ? remote.clientId() : null;

        // No thread is started on this path; Body recognises the text set here by its opening
        // words and draws the waiting screen.
        if (clientId == null) {
            // pas de client_id : la connexion n'est pas encore disponible, l'écran le dit.
            card.remove(spinner);
            error = "La connexion Microsoft sera active dès que Mojang aura validé le launcher Solvotra.\n\n"
                  + "En attendant, joue avec l'instance Prism (mise à jour automatique elle aussi).";
            message = null;
            main.setText("Compris");
            main.setAction(new Runnable() { @Override public void run() { close(); } });
            main.setVisible(true);
            body.repaint();
            return;
        }

        if (browserMode) startBrowser(clientId, myGen);
        else startDevice(clientId, myGen);
    }

    // ---- navigateur : la page de connexion s'ouvre depuis l'app --------------

    private void startBrowser(final String cid, final int myGen) {
        message = "Ouverture de la page de connexion…";
        // Large spinner centred in the card while loading, for example at x 233 in the 500 px
        // card; later stages move it to a small spot at the bottom left.
        spinner.setBounds((cw - 34) / 2, 150, 34, 34);
        body.repaint();
        new Thread(new Runnable() { @Override public void run() {
            try {
                // loginViaBrowser blocks this worker until it returns an account or null; the
                // Cancel callback lets it poll stale() and give up.
                Account account = MicrosoftAuth.loginViaBrowser(cid, new MicrosoftAuth.Cancel() {
                    @Override public boolean cancelled() { return stale(myGen); }
                }, new MicrosoftAuth.Opener() {
                    @Override public void open(final String url) {
                        // Stored before the UI update is queued so the reopen button has a URL to
                        // use.
                        authUrl = url;
                        SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
                            if (stale(myGen)) return;
                            message = "Connecte-toi dans ton navigateur";
                            spinner.setBounds(28, 250, 20, 20);
                            main.setText("Rouvrir la page de connexion");
                            main.setAction(new Runnable() { @Override public void run() {
                                if (authUrl != null) LauncherFrame.open(authUrl);
                            }});
                            main.setVisible(true);
                            alt.setText("Utiliser un code à la place");
                            alt.setVisible(true);
                            body.repaint();
                        }});
                        // The page opens straight from the worker thread; the invokeLater above
                        // only updates the card.
                        LauncherFrame.open(url);
                    }
                });
                // A null account or a stale attempt ends quietly, leaving the screen to whichever
                // attempt replaced it.
                if (account == null || stale(myGen)) return;
                success(account, myGen);
            } catch (Exception e) {
                fail(e, myGen);
            }
        }}, "solvotra-login-web").start();
    }

    // ---- appareil : code affiché dans le launcher ----------------------------

    private void startDevice(final String cid, final int myGen) {
        message = "Préparation du code…";
        spinner.setBounds((cw - 34) / 2, 150, 34, 34);
        body.repaint();
        new Thread(new Runnable() { @Override public void run() {
            try {
                // Requests a device code; stale() is checked right after because the request can
                // outlast a cancel or mode switch.
                final MicrosoftAuth.DeviceCode dc = MicrosoftAuth.start(cid);
                if (stale(myGen)) return;

                SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
                    if (stale(myGen)) return;
                    code = dc.userCode;
                    uri = dc.verificationUri;
                    message = "En attente de ta connexion…";
                    spinner.setBounds(28, 250, 20, 20);
                    main.setText("Copier le code et ouvrir la page");
                    main.setAction(new Runnable() { @Override public void run() { copyAndOpen(); }});
                    main.setVisible(true);
                    alt.setText("Connexion par e-mail (sans code)");
                    alt.setVisible(true);
                    body.repaint();
                    // Runs on the event thread after code and uri are set, so the clipboard
                    // receives the new code.
                    copyAndOpen();   // la page de saisie s'ouvre toute seule, le joueur n'a qu'à coller
                }});

                // poll blocks this worker until sign-in completes, returns null, or the Cancel
                // callback reports the attempt stale.
                Account account = MicrosoftAuth.poll(cid, dc, new MicrosoftAuth.Cancel() {
                    @Override public boolean cancelled() { return stale(myGen); }
                });
                if (account == null || stale(myGen)) return;
                success(account, myGen);
            } catch (Exception e) {
                fail(e, myGen);
            }
        }}, "solvotra-login-code").start();
    }

    private void success(Account account, final int myGen) {
        // The account is stored on the worker thread before any stale check, so a sign-in that
        // finishes as the overlay closes is still kept.
        frame.accounts.put(account);
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
            if (stale(myGen)) return;
            // done with code null makes Body paint the welcome screen.
            done = true;
            card.remove(spinner);
            code = null;
            message = "Bienvenue " + account.name + " !";
            main.setText("Continuer");
            main.setAction(new Runnable() { @Override public void run() { close(); }});
            main.setVisible(true);
            alt.setVisible(false);
            body.repaint();
            // The frame is notified only after the card shows the welcome text.
            frame.accountChanged();
        }});
    }

    private void fail(Exception e, final int myGen) {
        // Checked on the worker thread as well, so an abandoned attempt queues no UI task at all.
        if (stale(myGen)) return;
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
            if (stale(myGen)) return;
            card.remove(spinner);
            code = null;
            message = null;
            // Painted in red by Body, unless it happens to begin with the waiting-screen prefix.
            error = LauncherFrame.message(e);
            main.setText("Réessayer");
            // Retry starts a new attempt in the same mode with a fresh generation.
            main.setAction(new Runnable() { @Override public void run() { start(); }});
            main.setVisible(true);
            // The label names the other mode, matching what the alt action switches to.
            alt.setText(browserMode ? "Utiliser un code à la place" : "Connexion par e-mail (sans code)");
            alt.setVisible(true);
            body.repaint();
            card.repaint();
        }});
    }

    private void copyAndOpen() {
        try {
            // Clipboard errors are swallowed so the page still opens; the code stays visible on
            // screen.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(code), null);
        } catch (Exception ignored) {}
        LauncherFrame.open(uri);
    }

    /** Le contenu peint : le code en grand au centre quand il existe, sinon le texte. */
    private class Body extends JComponent {
        @Override protected void paintComponent(Graphics g) {
            // Works on a copy of the Graphics so font and colour changes don't leak; disposed at
            // the end.
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            int w = getWidth();

            if (error != null) {
                // The no-client-id text from start is recognised by its opening words and gets
                // logo, title and centred dim text instead of red left-aligned text.
                boolean waiting = error.startsWith("La connexion Microsoft sera");
                int y = 30;
                if (waiting) {
                    // le logo Microsoft, centré au-dessus du message
                    int cell = 22, gap = 4;
                    // Two cells plus the gap are centred on w/2: x0 = w/2 - 22 - 2.
                    int x0 = (w / 2) - cell - gap / 2, y0 = 14;
                    g2.setColor(new Color(0xF25022)); g2.fillRect(x0, y0, cell, cell);
                    g2.setColor(new Color(0x7FBA00)); g2.fillRect(x0 + cell + gap, y0, cell, cell);
                    g2.setColor(new Color(0x00A4EF)); g2.fillRect(x0, y0 + cell + gap, cell, cell);
                    g2.setColor(new Color(0xFFB900)); g2.fillRect(x0 + cell + gap, y0 + cell + gap, cell, cell);
                    g2.setFont(Theme.semibold(17f));
                    String title = "Bientôt disponible";
                    Theme.text(g2, title, (w - g2.getFontMetrics().stringWidth(title)) / 2, 100, Theme.TEXT);
                    y = 134;
                }
                g2.setFont(Theme.regular(14f));
                g2.setColor(waiting ? Theme.TEXT_DIM : Theme.RED);
                // Theme.wrap splits the text to the body width; each line sits 22 px below the
                // previous one.
                for (String ln : Theme.wrap(error, g2.getFontMetrics(), w)) {
                    g2.drawString(ln, waiting ? (w - g2.getFontMetrics().stringWidth(ln)) / 2 : 0, y);
                    y += 22;
                }
            } else if (code != null) {
                g2.setFont(Theme.regular(14f));
                g2.setColor(Theme.TEXT_DIM);
                g2.drawString("1. La page microsoft.com/link s'ouvre dans ton navigateur.", 0, 22);
                g2.drawString("2. Colle ce code, puis connecte-toi avec ton e-mail :", 0, 46);

                g2.setColor(new Color(0, 0, 0, 110));
                g2.fillRoundRect(0, 70, w, 92, 16, 16);
                g2.setColor(Theme.alpha(Theme.GOLD, 0.55));
                g2.drawRoundRect(0, 70, w - 1, 91, 16, 16);
                g2.setFont(Theme.black(40f));
                FontMetrics fm = g2.getFontMetrics();
                int total = 0;
                // Each character takes its own width plus 10 px; for 8 characters 24 px wide,
                // total is 272 and the trailing 10 is dropped when centring, so x = (w - 262) / 2.
                for (char c : code.toCharArray()) total += fm.charWidth(c) + 10;
                int x = (w - (total - 10)) / 2;
                for (char c : code.toCharArray()) {
                    Theme.text(g2, String.valueOf(c), x, 131, Color.WHITE);
                    x += fm.charWidth(c) + 10;
                }

                g2.setFont(Theme.regular(13f));
                g2.setColor(Theme.TEXT_DIM);
                g2.drawString(message, 32, 200);
            } else if (done && message != null) {
                // le retour positif : le joueur sait qu'il n'a plus rien à faire
                g2.setFont(Theme.semibold(17f));
                FontMetrics fm = g2.getFontMetrics();
                Theme.text(g2, message, (w - fm.stringWidth(message)) / 2, 110, Theme.GOLD);
                g2.setFont(Theme.regular(13.5f));
                g2.setColor(Theme.TEXT_DIM);
                String info = "Ton compte est enregistré : plus besoin de te reconnecter la prochaine fois.";
                int y = 140;
                for (String ln : Theme.wrap(info, g2.getFontMetrics(), w)) {
                    g2.drawString(ln, (w - g2.getFontMetrics().stringWidth(ln)) / 2, y);
                    y += 20;
                }
            } else {
                // le logo Microsoft en tête de l'écran
                int cell = 20, gap = 4;
                int x0 = (w / 2) - cell - gap / 2, y0 = 8;
                g2.setColor(new Color(0xF25022)); g2.fillRect(x0, y0, cell, cell);
                g2.setColor(new Color(0x7FBA00)); g2.fillRect(x0 + cell + gap, y0, cell, cell);
                g2.setColor(new Color(0x00A4EF)); g2.fillRect(x0, y0 + cell + gap, cell, cell);
                g2.setColor(new Color(0xFFB900)); g2.fillRect(x0 + cell + gap, y0 + cell + gap, cell, cell);

                if (message != null) {
                    g2.setFont(Theme.semibold(17f));
                    Theme.text(g2, message, (w - g2.getFontMetrics().stringWidth(message)) / 2, 80, Theme.TEXT);
                }
                g2.setFont(Theme.regular(13.5f));
                g2.setColor(Theme.TEXT_DIM);
                String info = "Une page Microsoft s'ouvre dans ton navigateur. Connecte-toi avec "
                        + "ton adresse e-mail et ton mot de passe, puis reviens ici.";
                int y = 106;
                // This neutral screen appears while loading and during the browser wait, with its
                // text left-aligned.
                for (String ln : Theme.wrap(info, g2.getFontMetrics(), w)) {
                    g2.drawString(ln, 0, y);
                    y += 20;
                }
            }
            g2.dispose();
        }
    }
}
