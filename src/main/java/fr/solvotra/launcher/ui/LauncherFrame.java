/*
 * Builds and runs the launcher's undecorated main window, where a layered pane stacks an animated
 * backdrop, a darkening shade, a drag strip, a side rail, a headline panel, an account badge, a
 * news strip and the play block by layer number. A background thread loads the remote
 * configuration and may renew an expired session, then posts its results to the event thread,
 * which moves the play block from LOADING to READY. Pressing play, by button or Enter, runs
 * session check, install, optional extras, config-file seeding and game start on a worker thread
 * that reports progress through ui(). gameExited then returns the state to READY. The state field,
 * read by painting and input handlers, is only assigned on the event thread.
 */
package fr.solvotra.launcher.ui;

import fr.solvotra.launcher.Account;
import fr.solvotra.launcher.GameLauncher;
import fr.solvotra.launcher.Http;
import fr.solvotra.launcher.Installer;
import fr.solvotra.launcher.MicrosoftAuth;
import fr.solvotra.launcher.OptiFine;
import fr.solvotra.launcher.RemoteConfig;
import fr.solvotra.launcher.ServerAddress;
import fr.solvotra.launcher.Settings;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Fenêtre principale du launcher : fond du monde en parallaxe, heraut de la
 * saison à gauche, bloc Jouer épinglé à droite, annonces en tuiles, pastille
 * de compte en haut.
 *
 * <p>Le chargement des métadonnées distantes se fait hors de l'EDT : le
 * launcher s'affiche aussitôt, et passe "Prêt à jouer" ou "Hors ligne" une
 * fois la config reçue.
 */
public class LauncherFrame extends JFrame {

    /**
     * Fixed window size in pixels. The rounded window shape, the layer bounds, the parallax
     * mapping and the shade all use these values, and the child bounds below are hard-coded
     * against them, so changing one means revisiting the others.
     */
    public static final int W = 1200, H = 700;
    /**
     * Width of the side rail; the Rail component spans it exactly and draws its one-pixel
     * separator at RAIL - 1.
     */
    static final int RAIL = 76;

    /**
     * Root directory that settings, accounts, the remote config, the head cache, servers.dat and
     * options.txt all resolve against.
     */
    final File dir;
    final Settings settings;
    final Account.Store accounts;

    // Etat — quatre comportements distincts pour le bouton.
    private enum State { LOADING, READY, WORKING, RUNNING }
    /**
     * Starts at LOADING so onPlay ignores every click and Enter press until the loadRemote
     * callback calls setReady.
     */
    private State state = State.LOADING;
    /**
     * volatile because the remote thread writes it while the play worker and paint code read it;
     * it stays null until RemoteConfig.load returns, and readers then fall back to placeholders or
     * to a fresh load.
     */
    volatile RemoteConfig remote;
    /**
     * One-shot flag set by requestRepair; onPlay copies it into a local and clears it before
     * starting the worker, so each request triggers exactly one repair pass.
     */
    private boolean repairNext;
    /**
     * Handle of the running game; quit() only hides the window when this is non-null and the state
     * is RUNNING, and gameExited clears it.
     */
    private Process game;

    private final JLayeredPane root;
    private final Scene scene;
    private final Hero hero;
    private final AccountPill pill;
    private final NewsStrip news;
    private final PlayBlock play;
    /**
     * Shared by the play worker, which clears and feeds it, and by every console overlay opened
     * from the rail or after a failed exit.
     */
    final ConsoleView console = new ConsoleView();
    /**
     * Cached face of the active account, or null while loading or when none could be produced;
     * drawHead paints a placeholder silhouette for null.
     */
    private BufferedImage head;
    /**
     * Roughly 30 frames per second (33 ms) clock that drives the backdrop and the play block
     * animations.
     */
    private final Timer anim;

    /**
     * Builds the window, stacks the children by layer (higher numbers paint above and receive the
     * mouse before lower ones), binds Enter, installs the global motion hook and starts the
     * animation timer. It ends by showing a connecting message with indeterminate progress,
     * starting the head load and starting the remote config load, so the window appears before any
     * network work finishes.
     */
    public LauncherFrame(File dir) {
        super("Solvotra");
        this.dir = dir;
        this.settings = Settings.load(dir);
        this.accounts = new Account.Store(dir);

        // Without a system title bar, moving the window is handled by DragBar and Rail, and
        // minimise and close by the two icon buttons.
        setUndecorated(true);
        setSize(W, H);
        setResizable(false);
        setLocationRelativeTo(null);
        // Closing goes through quit() so settings are saved and a running game keeps the launcher
        // alive in the background.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        List<java.awt.Image> icons = new ArrayList<>();
        icons.add(Theme.image("icone.png"));
        icons.add(Theme.image("icone64.png"));
        setIconImages(icons);
        // Rounded corners are applied only when the default screen supports per-pixel shaped
        // windows; elsewhere the window stays rectangular.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            setShape(new RoundRectangle2D.Double(0, 0, W, H, 20, 20));
        }
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { quit(); }
        });

        root = new JLayeredPane();
        root.setPreferredSize(new Dimension(W, H));
        root.setLayout(null);
        setContentPane(root);

        scene = new Scene();
        scene.setBounds(0, 0, W, H);
        root.add(scene, Integer.valueOf(0));

        Shade shade = new Shade();
        shade.setBounds(0, 0, W, H);
        root.add(shade, Integer.valueOf(1));

        DragBar bar = new DragBar();
        // The drag strip stops at x = 1100 and sits on a lower layer than the minimise and close
        // buttons (W - 96 to W), so it never steals their clicks.
        bar.setBounds(0, 0, 1100, 44);
        root.add(bar, Integer.valueOf(50));

        Rail rail = new Rail();
        rail.setBounds(0, 0, RAIL, H);
        root.add(rail, Integer.valueOf(60));

        Btn min = new Btn(null, Btn.Style.ICON, new Runnable() {
            public void run() { setState(LauncherFrame.ICONIFIED); }
        }).glyph("—");
        Btn close = new Btn(null, Btn.Style.ICON, new Runnable() {
            public void run() { quit(); }
        }).glyph("✕");
        min.setBounds(W - 96, 0, 48, 40);
        close.setBounds(W - 48, 0, 48, 40);
        root.add(min, Integer.valueOf(70));
        root.add(close, Integer.valueOf(70));

        hero = new Hero();
        hero.setBounds(120, 70, 640, 380);
        root.add(hero, Integer.valueOf(40));

        pill = new AccountPill();
        pill.setBounds(W - 300, 52, 270, 48);
        root.add(pill, Integer.valueOf(60));

        news = new NewsStrip();
        news.setBounds(120, 528, 750, 150);
        root.add(news, Integer.valueOf(60));

        play = new PlayBlock();
        play.setBounds(W - 330, 518, 300, 162);
        root.add(play, Integer.valueOf(60));

        // Entrée = jouer.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ENTER"), "jouer");
        // Enter plays only when the modal layer is empty, so pressing Enter inside a login,
        // settings or console overlay never starts a launch.
        root.getActionMap().put("jouer", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (root.getComponentCountInLayer(JLayeredPane.MODAL_LAYER) == 0) onPlay();
            }
        });

        // Parallaxe : on suit le curseur partout dans la fenêtre.
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            // A toolkit-wide listener sees motion over every child, so the parallax keeps
            // following the cursor even above the rail, tiles and play block, which would
            // otherwise consume those events.
            public void eventDispatched(AWTEvent e) {
                if (!(e instanceof MouseEvent) || !isShowing()) return;
                MouseEvent m = (MouseEvent) e;
                try {
                    Point p = m.getLocationOnScreen();
                    Point o = root.getLocationOnScreen();
                    // Maps the cursor position relative to the window onto -1..1 per axis: x = 900
                    // gives 900 / 1200 * 2 - 1 = 0.5, and the centre gives 0. getLocationOnScreen
                    // throws when a component is not on screen, hence the catch-all.
                    scene.look(((p.x - o.x) / (float) W) * 2 - 1, ((p.y - o.y) / (float) H) * 2 - 1);
                } catch (Exception ignored) {}
            }
        }, AWTEvent.MOUSE_MOTION_EVENT_MASK);

        anim = new Timer(33, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Frames are skipped while the window is hidden or minimised, so no animation work
                // happens when nothing is visible.
                if (!isShowing() || (getExtendedState() & Frame.ICONIFIED) != 0) return;
                scene.tick();
                play.tick();
            }
        });
        anim.start();

        play.set("Connexion au serveur Solvotra…", "", -1);
        refreshAccount();
        loadRemote();
    }

    // -------------------------------------------------------------------
    // Démarrage
    // -------------------------------------------------------------------

    private void loadRemote() {
        // RemoteConfig.load runs off the event thread, and remote is assigned before anything is
        // posted, so the repaints triggered below already see it. Renewal is attempted only when
        // an active account is expired, the config supplies a client id and the account holds a
        // refresh token; any failure is ignored here because ensureSession retries at launch.
        new Thread(new Runnable() { public void run() {
            final RemoteConfig config = RemoteConfig.load(dir);
            remote = config;
            // Renouvelle silencieusement la session Microsoft si besoin.
            Account acc = accounts.active();
            String clientId = config.clientId();
            if (acc != null && acc.expired() && clientId != null && acc.msRefresh != null) {
                try {
                    Account renewed = MicrosoftAuth.refresh(clientId, acc);
                    // The renewed account keeps the previous skin URL when the refresh returns
                    // none, so the head can still be rebuilt.
                    if (renewed.skinUrl == null) renewed.skinUrl = acc.skinUrl;
                    accounts.put(renewed);
                } catch (Exception ignored) {}
            }
            // UI updates are posted back to the event thread; READY is reached whether the config
            // came back online or not, and only the wording changes.
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                news.setNews(config.news());
                hero.repaint(); // version du mod
                refreshAccount(); // compte éventuellement renouvelé
                setReady(config.online
                        ? "Prêt à jouer" : "Hors ligne",
                        config.online
                        ? "Mod et launcher à jour automatiquement"
                        : "Le jeu se lancera avec les fichiers déjà installés");
            }});
        }}, "solvotra-remote").start();
    }

    /**
     * Clears the cached face at once so the badge shows the placeholder, then builds the new one
     * on a thread. The result is applied only if the active account is still the same object, so a
     * quick switch between accounts never shows the previous account's face.
     */
    void refreshAccount() {
        Account acc = accounts.active();
        head = null;
        pill.refresh();
        updatePlay();
        if (acc == null) return;
        new Thread(new Runnable() { public void run() {
            final BufferedImage h = loadHead(acc);
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                if (accounts.active() == acc) { head = h; pill.refresh(); }
            }});
        }}, "solvotra-head").start();
    }

    /**
     * Synchronized on the frame so overlapping loads never write the same cache files at once. A
     * skin download failure is ignored so an earlier downloaded skin is reused; the crop is saved
     * to the cache and returned. Without a skin URL or skin file, the cached crop is read if
     * present, and any exception yields null.
     */
    synchronized BufferedImage loadHead(Account acc) {
        File out = new File(dir, "launcher/tetes/" + acc.uuid + ".png");
        try {
            if (acc.skinUrl != null) {
                File skin = new File(dir, "launcher/tetes/" + acc.uuid + "-skin.png");
                try { Http.download(acc.skinUrl, skin, null, null); } catch (IOException ignored) {}
                if (skin.isFile()) {
                    BufferedImage s = ImageIO.read(skin);
                    // Copies the 8x8 region at (8, 8) of the skin into a fresh ARGB image.
                    BufferedImage head = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = head.createGraphics();
                    g.drawImage(s.getSubimage(8, 8, 8, 8), 0, 0, null);
                    // The 8x8 region at (40, 8) is drawn on top only when the skin is at least 48
                    // px wide and the 32x16 region at (32, 0) contains a pixel with alpha below
                    // 128; a fully opaque region skips it.
                    if (s.getWidth() >= 48 && hasTransparency(s.getSubimage(32, 0, 32, 16)))
                        g.drawImage(s.getSubimage(40, 8, 8, 8), 0, 0, null);
                    g.dispose();
                    out.getParentFile().mkdirs();
                    ImageIO.write(head, "png", out);
                    return head;
                }
            }
            if (!out.isFile()) return null;
            return ImageIO.read(out);
        } catch (Exception e) { return null; }
    }

    /**
     * Returns true as soon as one pixel has alpha below 128, the alpha being the top byte of the
     * ARGB int read with an unsigned shift; a fully opaque or empty image returns false.
     */
    private static boolean hasTransparency(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) >>> 24) < 128) return true;
        return false;
    }

    /**
     * Called only on the event thread; the message is shown with indeterminate progress and any
     * error colouring is cleared by play.set.
     */
    private void setReady(String title, String detail) {
        state = State.READY;
        play.set(title, detail, -1);
        updatePlay();
    }

    /**
     * The play block reads state and the active account while painting, so a repaint is all an
     * update needs.
     */
    private void updatePlay() { play.repaint(); }

    // -------------------------------------------------------------------
    // Jouer
    // -------------------------------------------------------------------

    private void onPlay() {
        // Clicks and Enter while LOADING, WORKING or RUNNING do nothing.
        if (state != State.READY) return;
        // Without an account the login overlay opens and the state stays READY, so play can be
        // pressed again after signing in.
        if (accounts.active() == null) {
            new LoginOverlay(this).open(root);
            return;
        }
        // WORKING is set on the event thread before the worker starts, so a second click or Enter
        // press arrives after the guard above and is ignored.
        state = State.WORKING;
        updatePlay();
        final boolean repair = repairNext;
        repairNext = false;
        // The worker runs session check, config, install, optional extras, default options, server
        // list, optional address resolution, then launch, strictly in that order. Any exception
        // returns the block to READY with a readable message.
        new Thread(new Runnable() { public void run() {
            try {
                Account acc = ensureSession();
                // When ensureSession returns null it has already posted READY, an error and the
                // login overlay, so the worker simply stops.
                if (acc == null) return; // l'overlay de connexion a pris le relais
                // Falls back to a fresh load when play is pressed before loadRemote has assigned
                // remote.
                RemoteConfig config = remote != null ? remote : RemoteConfig.load(dir);
                // The listener remembers the latest status text so later progress updates keep it
                // as the title while changing only the detail and fraction.
                Installer.Result files = new Installer(dir, config, repair, new Installer.Listener() {
                    String last = "";
                    public void status(String text) { last = text; ui(text, "", -1); }
                    public void progress(double fraction, String detail) { ui(last, detail, fraction); }
                }).install();
                File optifine = null;
                try {
                    // The download message is shown only when the option is on and nothing is
                    // stored yet; passing 1 shows a full bar during that step.
                    if (settings.useOptifine && OptiFine.stored(dir) == null)
                        ui("Installation d'OptiFine…", "Téléchargement depuis le site officiel", 1);
                    optifine = OptiFine.apply(dir, settings.useOptifine);
                } catch (IOException ignored) { /* OptiFine est optionnel : le jeu se lance quand même */ }
                // Both file writers return early when their file already exists, so user edits are
                // kept on later launches.
                writeDefaultOptions();
                String server = config.server();
                writeServerList(server);
                // direct stays null when joinServer is off or resolution gives nothing; the launch
                // then opens the game without a direct connection and the message says so.
                ServerAddress direct = null;
                if (settings.joinServer) {
                    ui("Recherche du serveur Solvotra…", server, 1);
                    direct = ServerAddress.resolve(server);
                }
                ui("Lancement de Minecraft…", direct != null
                        ? "Connexion directe à " + server
                        : "La fenêtre du jeu s'ouvre dans quelques secondes", 1);
                // The console is cleared for each launch, so it only holds output from the current
                // game.
                console.clear();
                console.append("Lancement de Solvotra pour " + acc.name + "…");
                if (settings.useOptifine) console.append(optifine != null ? "OptiFine activé : " + optifine.getName()
                        : "OptiFine est activé mais introuvable : télécharge-le depuis les Réglages.");
                // Output callbacks arrive off the event thread: lines go straight to console.feed,
                // while the exit code is posted to the event thread for gameExited.
                game = GameLauncher.launch(dir, files, settings, acc.name, acc.uuid, acc.mcToken, direct,
                        new GameLauncher.Output() {
                            public void line(String text) { console.feed(text); }
                            public void exited(final int code) {
                                SwingUtilities.invokeLater(new Runnable() { public void run() { gameExited(code); } });
                            }
                        });
                // RUNNING is set only after the launch call returns, and only while still WORKING:
                // a game that exited at once has already been handled by gameExited. The
                // close-on-launch timer fires once, stopping itself, and hides the window after 4 s
                // only if the state is still RUNNING, so a game that exits sooner leaves the window
                // visible.
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    if (state != State.WORKING) return;
                    state = State.RUNNING;
                    play.set("Bon jeu " + accounts.active().name + " !", "Ferme le jeu pour revenir ici", -1);
                    updatePlay();
                    if (settings.showConsole)
                        new ConsoleOverlay(LauncherFrame.this).open(root);
                    if (settings.closeOnLaunch)
                        new Timer(4000, new ActionListener() {
                            public void actionPerformed(ActionEvent a) {
                                ((Timer) a.getSource()).stop();
                                if (state == State.RUNNING) setVisible(false);
                            }
                        }).start();
                }});
            } catch (final Exception ex) {
                // Any failure in the steps above lands here; message() turns network errors into a
                // single offline hint.
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                    state = State.READY;
                    play.error(message(ex));
                    updatePlay();
                }});
            }
        }}, "solvotra-play").start();
    }

    /** Compte actif, session Microsoft renouvelée si nécessaire. Null = login ouvert. */
    private Account ensureSession() throws IOException {
        // Relies on onPlay having checked for an active account. An unexpired account is returned
        // unchanged. A missing client id or refresh token throws, which onPlay shows as an error.
        // An AuthException sends the user to login and returns null. Any other IOException is
        // treated as offline and keeps the old token.
        Account acc = accounts.active();
        if (!acc.expired()) return acc;
        String clientId = remote != null ? remote.clientId() : null;
        if (clientId == null || acc.msRefresh == null)
            throw new IOException("Session expirée : reconnecte ton compte Microsoft.");
        // Called from the worker, so the status goes through ui().
        ui("Connexion à ton compte…", "", -1);
        try {
            Account renewed = MicrosoftAuth.refresh(clientId, acc);
            if (renewed.skinUrl == null) renewed.skinUrl = acc.skinUrl;
            accounts.put(renewed);
            return renewed;
        } catch (MicrosoftAuth.AuthException e) {
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                state = State.READY;
                play.error("Ta session a expiré : reconnecte-toi.");
                updatePlay();
                new LoginOverlay(LauncherFrame.this).open(root);
            }});
            return null;
        } catch (IOException e) {
            return acc; // hors ligne : on tente le lancement avec le token existant
        }
    }

    /**
     * Runs on the event thread. game and state are reset first, so the quit() call below takes the
     * exit path rather than the hide-while-running path.
     */
    private void gameExited(int code) {
        game = null;
        state = State.READY;
        updatePlay();
        if (code == 0) {
            // A clean exit closes the launcher only when close-on-launch had hidden it; a visible
            // launcher just shows a closing message.
            if (!isVisible() && settings.closeOnLaunch) quit();
            else play.set("Partie terminée", "À bientôt sur Solvotra !", -1);
        } else {
            // A non-zero exit code brings the window back and opens the console so the game output
            // can be read.
            play.error("Le jeu s'est fermé sur une erreur (code " + code + ")");
            setVisible(true); toFront();
            new ConsoleOverlay(this).open(root);
        }
    }

    /** Ajoute Solvotra dans la liste de serveurs si elle est absente (jamais écrasée). */
    private void writeServerList(String address) {
        // Only writes when the file is absent, so an existing server list is never replaced. The
        // bytes describe a root entry holding a one-element servers list whose entry carries the
        // name and ip strings. They are built fully in memory and written in one call, so a
        // failure never leaves a partial file.
        File f = new File(dir, "servers.dat");
        if (f.exists()) return;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(raw);
            d.writeByte(10); d.writeUTF("");
            d.writeByte(9); d.writeUTF("servers");
            d.writeByte(10); d.writeInt(1);
            d.writeByte(8); d.writeUTF("name"); d.writeUTF("Solvotra");
            d.writeByte(8); d.writeUTF("ip"); d.writeUTF(address);
            d.writeByte(0); d.writeByte(0);
            d.close();
            Files.write(f.toPath(), raw.toByteArray());
        } catch (IOException ignored) {}
    }

    /** Pose une langue et quelques réglages de base à la première exécution uniquement. */
    private void writeDefaultOptions() {
        // Seeds language and display options only when options.txt does not exist yet; the fixed
        // text is written as UTF-8.
        File f = new File(dir, "options.txt");
        if (f.exists()) return;
        try {
            Files.write(f.toPath(), (
                    "lang:fr_FR\nfancyGraphics:true\nrenderDistance:10\nguiScale:0\n")
                    .getBytes("UTF-8"));
        } catch (IOException ignored) {}
    }

    /**
     * The three network exception types always map to the same offline hint, whatever their own
     * message; otherwise the message is used, or the simple class name when it is null or empty.
     */
    static String message(Exception ex) {
        String msg = ex.getMessage();
        if (ex instanceof UnknownHostException || ex instanceof ConnectException
                || ex instanceof SocketTimeoutException)
            return "Pas de connexion internet. Vérifie ta connexion puis réessaie.";
        return msg == null || msg.isEmpty() ? ex.getClass().getSimpleName() : msg;
    }

    /**
     * Can be called from worker threads because the update is posted to the event thread; calls
     * are applied in the order they were made.
     */
    private void ui(final String text, final String sub, final double progress) {
        SwingUtilities.invokeLater(new Runnable() { public void run() { play.set(text, sub, progress); } });
    }

    /**
     * Settings are saved on every path. While a game is RUNNING the window is only hidden, and
     * gameExited may call quit again later; otherwise the timer stops, the frame is disposed and
     * the JVM exits.
     */
    void quit() {
        settings.save();
        if (game != null && state == State.RUNNING) { setVisible(false); return; } // le jeu reste
        anim.stop();
        dispose();
        System.exit(0);
    }

    // -------------------------------------------------------------------
    // Overlays
    // -------------------------------------------------------------------

    JLayeredPane root() { return root; }

    /**
     * Called by overlays after a sign-in or account switch. The message is rewritten only in
     * READY, so progress or in-game text is not replaced during WORKING or RUNNING.
     */
    void accountChanged() {
        refreshAccount();
        if (state == State.READY) setReady("Prêt à jouer",
                "Connecté en tant que " + accounts.active().name);
    }

    /**
     * Only raises the flag and shows a notice; the next onPlay passes repair = true to the
     * Installer.
     */
    void requestRepair() {
        repairNext = true;
        play.set("Réparation programmée", "Tout sera vérifié au prochain clic sur Jouer", -1);
    }

    /**
     * Failures such as a malformed URI or no desktop browsing support are ignored.
     */
    static void open(String url) {
        try { Desktop.getDesktop().browse(new URI(url)); } catch (Exception ignored) {}
    }

    /**
     * The folder is created first so opening works even before anything was installed.
     */
    static void openFolder(File f) {
        try { f.mkdirs(); Desktop.getDesktop().open(f); } catch (Exception ignored) {}
    }

    // -------------------------------------------------------------------
    // Aides de dessin
    // -------------------------------------------------------------------

    /** Tête du joueur, ou silhouette générique si elle n'est pas encore chargée. */
    static void drawHead(Graphics2D g, BufferedImage img, int x, int y, int size) {
        // Placeholder proportions scale with size: for size 30 the head circle is 10 px wide at (x
        // + 10, y + 6) and the shoulders 20 px wide starting at y + 18.
        if (img == null) {
            g.setColor(new Color(255, 255, 255, 30));
            g.fillRoundRect(x, y, size, size, 8, 8);
            g.setColor(new Color(255, 255, 255, 110));
            g.fillOval(x + size / 2 - size / 6, y + size / 5, size / 3, size / 3);
            g.fillRoundRect(x + size / 2 - size / 3, y + size * 3 / 5, size * 2 / 3, size / 3, size / 4, size / 4);
            return;
        }
        // Nearest-neighbour scaling keeps the 8x8 face blocky. The clip and interpolation hint are
        // saved and restored so the caller's graphics state is unchanged; the hint is put back
        // only if one was set before.
        Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        Shape clip = g.getClip();
        g.clip(new RoundRectangle2D.Double(x, y, size, size, 8, 8));
        g.drawImage(img, x, y, size, size, null);
        g.setClip(clip);
        if (hint != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
    }

    /** Quantité de mémoire en Mo, affichée en Go. */
    static String ram(int mb) {
        // Whole gigabytes print without decimals, 2048 giving "2 Go"; others keep one decimal,
        // 1536 giving "1.5 Go" or "1,5 Go" depending on the default locale used by String.format.
        return (mb % 1024 == 0 ? String.valueOf(mb / 1024) : String.format("%.1f", mb / 1024.0)) + " Go";
    }

    /** Texte espacé lettre par lettre, avec une ombre d'un pixel. */
    static void spaced(Graphics2D g, String s, int x, int y, float tracking, Color c) {
        // Each character is drawn twice, a translucent black copy 1 px lower and then the real
        // colour, then x advances by the character width plus tracking, truncated to int at each
        // step: a 7 px glyph with 1.6 tracking advances 8 px. The graphics colour is left as c
        // afterwards.
        FontMetrics fm = g.getFontMetrics();
        for (char ch : s.toCharArray()) {
            String one = String.valueOf(ch);
            g.setColor(new Color(0, 0, 0, 80));
            g.drawString(one, x, y + 1);
            g.setColor(c);
            g.drawString(one, x, y);
            x = (int) (x + (fm.charWidth(ch) + tracking));
        }
    }

    // -------------------------------------------------------------------
    // Décor et déplacement de la fenêtre
    // -------------------------------------------------------------------

    /** Voile sombre à gauche et en bas du décor. */
    private class Shade extends JComponent {
        /**
         * Paints three fills: a horizontal fade over the left 760 px from alpha 170 to 0, a
         * vertical fade from 400 to 540 rising to 175, then from 540 to the bottom rising to 240,
         * which darkens behind the news strip and play block.
         */
        protected void paintComponent(Graphics g0) {
            Graphics2D g = (Graphics2D) g0.create();
            g.setPaint(new LinearGradientPaint(0, 0, 760, 0, new float[]{0f, 0.55f, 1f},
                    new Color[]{new Color(14, 8, 30, 170), new Color(14, 8, 30, 90), new Color(14, 8, 30, 0)}));
            g.fillRect(0, 0, 760, H);
            g.setPaint(new GradientPaint(0, 400, new Color(12, 6, 22, 0), 0, 540, new Color(12, 6, 22, 175)));
            g.fillRect(0, 400, W, 140);
            g.setPaint(new GradientPaint(0, 540, new Color(12, 6, 22, 175), 0, H, new Color(12, 6, 22, 240)));
            g.fillRect(0, 540, W, H - 540);
            g.dispose();
        }
    }

    /**
     * The press point is remembered in bar coordinates, and each drag moves the frame so that
     * point stays under the cursor; subtracting getX() and getY() accounts for the bar's offset
     * within the frame.
     */
    private class DragBar extends JComponent {
        private Point grab;
        DragBar() {
            MouseAdapter m = new MouseAdapter() {
                public void mousePressed(MouseEvent e) { grab = e.getPoint(); }
                public void mouseDragged(MouseEvent e) {
                    if (grab == null) return;
                    Point p = e.getLocationOnScreen();
                    LauncherFrame.this.setLocation(p.x - grab.x - getX(), p.y - grab.y - getY());
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }
    }

    // -------------------------------------------------------------------
    // Barre latérale
    // -------------------------------------------------------------------

    private class Rail extends JComponent {
        /**
         * Index of the item under the cursor, or -1.
         */
        private int hover = -1;
        private Point grab;

        Rail() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter m = new MouseAdapter() {
                public void mouseMoved(MouseEvent e) {
                    int h = index(e.getY());
                    if (h != hover) { hover = h; repaint(); }
                }
                public void mouseExited(MouseEvent e) { hover = -1; repaint(); }
                public void mousePressed(MouseEvent e) {
                    // Only presses in the top 80 px, around the icon, start a window drag; presses
                    // on items clear grab, so clicking an item never moves the window.
                    grab = e.getY() < 80 ? e.getPoint() : null;
                }
                public void mouseDragged(MouseEvent e) {
                    if (grab == null) return;
                    Point p = e.getLocationOnScreen();
                    // No component offset is subtracted because the rail sits at the frame origin.
                    LauncherFrame.this.setLocation(p.x - grab.x, p.y - grab.y);
                }
                public void mouseClicked(MouseEvent e) {
                    // Item 0 is the home view and does nothing; items 1 to 4 open news, settings,
                    // console and the data folder, and -1 from a gap does nothing.
                    int h = index(e.getY());
                    if (h == 1) new NewsOverlay(LauncherFrame.this).open(root);
                    if (h == 2) new SettingsOverlay(LauncherFrame.this).open(root);
                    if (h == 3) new ConsoleOverlay(LauncherFrame.this).open(root);
                    if (h == 4) openFolder(dir);
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }

        /**
         * Items are 52 px tall on a 60 px pitch starting at y = 100, so y = 165 gives item 1 (160
         * to 211) and y = 215 falls in the gap and gives -1.
         */
        private int index(int y) {
            for (int i = 0; i < 5; i++) {
                int cy = itemY(i);
                if (y >= cy && y < cy + 52) return i;
            }
            return -1;
        }

        private int itemY(int i) { return 100 + i * 60; }

        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth((Graphics2D) g0.create());
            g.setColor(new Color(12, 7, 24, 205));
            g.fillRect(0, 0, RAIL, H);
            g.setColor(new Color(255, 255, 255, 18));
            g.fillRect(RAIL - 1, 0, 1, H);

            // Icône du launcher.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(Theme.image("icone64.png"), (RAIL - 40) / 2, 22, 40, 40, null);
            g.setColor(new Color(255, 255, 255, 18));
            g.fillRect(18, 82, 40, 1);

            for (int i = 0; i < 5; i++) {
                int y = itemY(i);
                // Item 0 is always drawn as the active page; the other items only highlight on
                // hover.
                boolean on = (i == 0), h = (hover == i);
                if (on || h) {
                    g.setColor(on ? Theme.alpha(Theme.GOLD, 0.16) : new Color(255, 255, 255, 16));
                    g.fillRoundRect(14, y, 48, 48, 14, 14);
                }
                if (on) {
                    g.setColor(Theme.GOLD);
                    g.fillRoundRect(0, y + 12, 4, 24, 4, 4);
                }
                // Gold marks the active item, full text colour the hovered one, faint text the
                // rest.
                Color tint = on ? Theme.GOLD : (h ? Theme.TEXT : Theme.TEXT_FAINT);
                icon(g, i, RAIL / 2, y + 24, tint);
            }

            g.setFont(Theme.medium(10f));
            g.setColor(Theme.TEXT_FAINT);
            String version = "v1.4.3";
            g.drawString(version, (RAIL - g.getFontMetrics().stringWidth(version)) / 2, H - 20);
            g.dispose();
        }

        /**
         * Draws a line icon centred on (cx, cy) for each index; the default branch draws the
         * folder used by item 4 and any higher index.
         */
        private void icon(Graphics2D g, int i, int cx, int cy, Color c) {
            g.setColor(c);
            g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (i) {
                case 0: {
                    Path2D p = new Path2D.Float();
                    p.moveTo(cx - 10, cy - 1); p.lineTo(cx, cy - 10); p.lineTo(cx + 10, cy - 1);
                    g.draw(p);
                    g.drawRoundRect(cx - 7, cy - 3, 14, 12, 3, 3);
                    g.fillRect(cx - 2, cy + 3, 4, 6);
                    break;
                }
                case 1:
                    g.drawRoundRect(cx - 10, cy - 9, 20, 18, 4, 4);
                    g.drawLine(cx - 6, cy - 4, cx + 6, cy - 4);
                    g.drawLine(cx - 6, cy + 1, cx + 6, cy + 1);
                    g.drawLine(cx - 6, cy + 5, cx + 2, cy + 5);
                    break;
                case 2:
                    for (int k = 0; k < 8; k++) {
                        double a = k * Math.PI / 4;
                        g.drawLine(cx + (int) Math.round(7 * Math.cos(a)), cy + (int) Math.round(7 * Math.sin(a)),
                                cx + (int) Math.round(10 * Math.cos(a)), cy + (int) Math.round(10 * Math.sin(a)));
                    }
                    g.drawOval(cx - 7, cy - 7, 14, 14);
                    g.drawOval(cx - 3, cy - 3, 6, 6);
                    break;
                case 3:
                    g.drawRoundRect(cx - 11, cy - 9, 22, 18, 4, 4);
                    g.drawLine(cx - 6, cy - 3, cx - 2, cy);
                    g.drawLine(cx - 2, cy, cx - 6, cy + 3);
                    g.drawLine(cx + 1, cy + 4, cx + 6, cy + 4);
                    break;
                default: {
                    Path2D p = new Path2D.Float();
                    p.moveTo(cx - 11, cy + 8); p.lineTo(cx - 11, cy - 8); p.lineTo(cx - 4, cy - 8);
                    p.lineTo(cx - 1, cy - 5); p.lineTo(cx + 11, cy - 5); p.lineTo(cx + 11, cy + 8);
                    p.closePath();
                    g.draw(p);
                    break;
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // Heraut de la saison
    // -------------------------------------------------------------------

    private class Hero extends JComponent {
        /**
         * Reporting no hit means this large panel never takes mouse events, so it does not block
         * the layers beneath it.
         */
        public boolean contains(int x, int y) { return false; } // laisse passer la souris

        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth((Graphics2D) g0.create());
            // The volatile field is read once, so a single paint uses one config even if it
            // changes meanwhile.
            RemoteConfig r = remote;

            int y = 36;
            g.setColor(Theme.GOLD);
            Path2D diamond = new Path2D.Float();
            diamond.moveTo(2, y - 5); diamond.lineTo(7, y - 10); diamond.lineTo(12, y - 5);
            diamond.lineTo(7, y); diamond.closePath();
            g.fill(diamond);
            g.setFont(Theme.bold(12.5f));
            spaced(g, "SAISON 1   ·   MOD " + (r != null ? r.modVersion() : "…")
                    + "   ·   MINECRAFT 1.8.9", 22, y, 1.6f, Theme.GOLD);

            BufferedImage logo = Theme.image("logo.png");
            // The logo is scaled to 560 px wide keeping its aspect ratio: a 1120x400 image gives
            // lh = 200, and everything below shifts with lh, clipped by the panel's 380 px height.
            int lw = 560, lh = logo.getHeight() * lw / logo.getWidth(), ly = 52;
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(logo, -10, ly, lw, lh, null);

            int ty = ly + lh + 40;
            g.setFont(Theme.bold(26f));
            Theme.text(g, "Cultive. Mine. Chasse.", 2, ty, Theme.TEXT);
            g.setFont(Theme.regular(17f));
            Theme.text(g, "Fais grandir ta ferme et deviens une légende de Solvotra.", 2, ty + 30, Theme.TEXT_DIM);

            // Each stat call returns the x where the next stat starts, chaining them left to
            // right.
            int sy = ty + 84, sx = 2;
            sx = stat(g, sx, sy, "3", "métiers");
            sx = stat(g, sx, sy, "100", "niveaux");
            stat(g, sx, sy, "500+", "quêtes");
            g.dispose();
        }

        /**
         * Draws the figure with a 2 px shadow and a gold-to-amber gradient, then the label 8 px
         * after it. It returns the x past the label plus 26 px and draws a 1 px divider 14 px
         * before that x, so a divider also follows the last stat.
         */
        private int stat(Graphics2D g, int x, int y, String big, String small) {
            g.setFont(Theme.black(30f));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(new Color(0, 0, 0, 90));
            g.drawString(big, x, y + 2);
            g.setPaint(new GradientPaint(0, y - 26, Theme.GOLD, 0, y, Theme.AMBER));
            g.drawString(big, x, y);
            int nw = fm.stringWidth(big);

            g.setFont(Theme.semibold(14f));
            Theme.text(g, small, x + nw + 8, y - 2, Theme.TEXT);
            int next = x + nw + 8 + g.getFontMetrics().stringWidth(small) + 26;

            g.setColor(new Color(255, 255, 255, 40));
            g.fillRect(next - 14, y - 22, 1, 26);
            return next;
        }
    }

    // -------------------------------------------------------------------
    // Pastille de compte
    // -------------------------------------------------------------------

    private class AccountPill extends JComponent {
        private boolean over;

        AccountPill() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { over = true; repaint(); }
                public void mouseExited(MouseEvent e) { over = false; repaint(); }
                public void mouseClicked(MouseEvent e) {
                    if (accounts.active() == null)
                        new LoginOverlay(LauncherFrame.this).open(root);
                    else
                        new AccountsOverlay(LauncherFrame.this).open(root);
                }
            });
        }

        void refresh() { repaint(); }

        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth((Graphics2D) g0.create());
            Account a = accounts.active();
            g.setFont(Theme.semibold(14f));
            FontMetrics fm = g.getFontMetrics();
            String name = a == null ? "Se connecter" : a.name;
            // Width is 18 px padding, 34 px for the avatar, the text width and a tail of 16 px
            // without an account or 34 px to leave room for the chevron. The pill is right-aligned
            // inside the 270 px component, so with a 60 px name and an account w = 146 and x =
            // 124.
            int w = 18 + 34 + fm.stringWidth(name) + (a == null ? 16 : 34);
            int x = getWidth() - w, h = getHeight();

            g.setColor(new Color(16, 10, 32, over ? 230 : 190));
            // Using the height as arc gives fully rounded ends.
            g.fillRoundRect(x, 0, w, h, h, h);
            g.setColor(over ? Theme.alpha(Theme.GOLD, 0.7) : new Color(255, 255, 255, 40));
            g.drawRoundRect(x, 0, w - 1, h - 1, h, h);

            int hx = x + 9, hy = (h - 30) / 2;
            if (a == null) {
                // Without an account, four 11 px squares are drawn 13 px apart, leaving 2 px gaps.
                int s = 6;
                g.setColor(new Color(0xF25022));
                g.fillRect(hx + 3, hy + 3, s * 2 - 1, s * 2 - 1);
                g.setColor(new Color(0x7FBA00));
                g.fillRect(hx + 3 + s * 2 + 1, hy + 3, s * 2 - 1, s * 2 - 1);
                g.setColor(new Color(0x00A4EF));
                g.fillRect(hx + 3, hy + 3 + s * 2 + 1, s * 2 - 1, s * 2 - 1);
                g.setColor(new Color(0xFFB900));
                g.fillRect(hx + 3 + s * 2 + 1, hy + 3 + s * 2 + 1, s * 2 - 1, s * 2 - 1);
            } else {
                // With an account, the 30 px face is drawn with a small green dot on its
                // lower-right corner.
                drawHead(g, head, hx, hy, 30);
                g.setColor(Theme.GREEN_LIGHT);
                g.fillOval(hx + 23, hy + 22, 9, 9);
                g.setColor(new Color(16, 10, 32));
                g.drawOval(hx + 23, hy + 22, 9, 9);
            }

            int tx = hx + 30 + 10;
            // Baseline at (h + ascent - descent) / 2 centres the text vertically in the pill.
            Theme.text(g, name, tx, (h + fm.getAscent() - fm.getDescent()) / 2,
                    a == null ? Theme.GOLD : Theme.TEXT);

            if (a != null) {
                int cx = x + w - 20, cy = h / 2;
                g.setColor(Theme.TEXT_DIM);
                g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(cx - 4, cy - 2, cx, cy + 2);
                g.drawLine(cx, cy + 2, cx + 4, cy - 2);
            }
            g.dispose();
        }
    }

    // -------------------------------------------------------------------
    // Bandeau d'annonces
    // -------------------------------------------------------------------

    private class NewsStrip extends JComponent {
        /**
         * Starts empty, so no tiles are drawn and none are clickable until setNews supplies the
         * config's list.
         */
        private List<RemoteConfig.News> items = new ArrayList<RemoteConfig.News>();
        private int hover = -1;
        /**
         * Three tiles of CW plus two gaps span 3 * 226 + 2 * 14 = 706 px; TOP is the height of the
         * header row above them.
         */
        static final int CW = 226, CH = 112, GAP = 14, TOP = 28;

        NewsStrip() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter m = new MouseAdapter() {
                public void mouseMoved(MouseEvent e) {
                    int h = at(e.getX(), e.getY());
                    if (h != hover) { hover = h; repaint(); }
                }
                public void mouseExited(MouseEvent e) { hover = -1; repaint(); }
                public void mouseClicked(MouseEvent e) {
                    // A click on a tile or anywhere in the header row opens the news overlay; gaps
                    // between tiles and the area below them do nothing.
                    if (at(e.getX(), e.getY()) >= 0 || e.getY() < TOP)
                        new NewsOverlay(LauncherFrame.this).open(root);
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }

        /**
         * Columns repeat every CW + GAP = 240 px. x = 250 gives column 1, and 250 - 240 = 10 <
         * 226, so tile 1. x = 230 gives column 0, but 230 >= 226 lands in the gap, so -1. Only the
         * first three existing items count.
         */
        private int at(int x, int y) {
            if (y < TOP || y > TOP + CH) return -1;
            int i = x / (CW + GAP);
            return i < Math.min(3, items.size()) && x - i * (CW + GAP) < CW ? i : -1;
        }

        void setNews(List<RemoteConfig.News> list) { items = list; repaint(); }

        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth((Graphics2D) g0.create());
            g.setFont(Theme.bold(12f));
            spaced(g, "À LA UNE", 0, 14, 1.6f, Theme.GOLD);

            g.setFont(Theme.medium(12f));
            g.setColor(Theme.TEXT_DIM);
            String all = "Toutes les nouveautés  →";
            // Right-aligned to the end of the third tile column at 706 px, whatever the number of
            // items.
            g.drawString(all, (CW * 3 + GAP * 2) - g.getFontMetrics().stringWidth(all), 14);

            for (int i = 0; i < Math.min(3, items.size()); i++) {
                RemoteConfig.News n = items.get(i);
                // The hovered tile is lifted 3 px and drawn more opaque with a gold border.
                int x = i * (CW + GAP), y = TOP - (hover == i ? 3 : 0);
                g.setColor(new Color(24, 14, 44, hover == i ? 235 : 205));
                g.fillRoundRect(x, y, CW, CH, 16, 16);
                g.setColor(hover == i ? Theme.alpha(Theme.GOLD, 0.65) : new Color(255, 255, 255, 30));
                g.drawRoundRect(x, y, CW - 1, CH - 1, 16, 16);

                g.setColor(Theme.alpha(Theme.GOLD, 0.12));
                g.fillRoundRect(x + 14, y + 14, 40, 40, 10, 10);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.drawImage(Theme.image(NewsOverlay.iconFor(n.tag)), x + 18, y + 18, 32, 32, null);

                g.setFont(Theme.medium(11.5f));
                g.setColor(Theme.TEXT_FAINT);
                g.drawString(n.date == null ? "" : n.date, x + 66, y + 28);

                g.setFont(Theme.semibold(14f));
                // The title wraps to the width beside the icon, and at most two lines are drawn,
                // 18 px apart.
                List<String> lines = Theme.wrap(n.title, g.getFontMetrics(), CW - 80);
                int ty = y + 47;
                for (int l = 0; l < Math.min(2, lines.size()); l++) {
                    Theme.text(g, lines.get(l), x + 66, ty, Theme.TEXT);
                    ty += 18;
                }

                if (n.text != null) {
                    g.setFont(Theme.regular(12f));
                    List<String> tl = Theme.wrap(n.text, g.getFontMetrics(), CW - 28);
                    g.setColor(Theme.TEXT_DIM);
                    String preview = tl.isEmpty() ? "" : tl.get(0);
                    // When the body wraps past one line, only the first line is shown, with
                    // trailing spaces and punctuation removed and an ellipsis added, so "Le
                    // serveur ouvre," becomes "Le serveur ouvre…".
                    if (tl.size() > 1) preview = preview.replaceAll("[ ,.;:]*$", "") + "…";
                    g.drawString(preview, x + 14, y + CH - 16);
                }
            }
            g.dispose();
        }
    }

    // -------------------------------------------------------------------
    // Bloc Jouer — quatre états (chargement, prêt, en cours, en jeu)
    // -------------------------------------------------------------------

    private class PlayBlock extends JComponent {
        /**
         * Status text and detail drawn above the button; set() never stores null here.
         */
        private String text = "", detail = "";
        /**
         * target is -1 for indeterminate work, otherwise a 0..1 fraction; shown is the eased value
         * actually drawn.
         */
        private double target = -1, shown;
        /**
         * Colours the status red and hides the ready dot; every set() call clears it.
         */
        private boolean error;
        /**
         * over follows the pointer over the button band, and down is true between a press and a
         * release on it.
         */
        private boolean over, down;
        /**
         * shine is -1 when idle, otherwise the sweep position from 0 to 1.4; hoverA eases between
         * 0 and 1 for the hover glow.
         */
        private float shine = -1, hoverA;
        private int ticks;

        PlayBlock() {
            MouseAdapter m = new MouseAdapter() {
                public void mouseMoved(MouseEvent e) {
                    boolean in = inButton(e.getPoint());
                    if (in != over) {
                        over = in;
                        setCursor(Cursor.getPredefinedCursor(in && state == State.READY
                                ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                    }
                }
                public void mouseExited(MouseEvent e) { over = false; down = false; }
                public void mousePressed(MouseEvent e) { down = inButton(e.getPoint()); }
                public void mouseReleased(MouseEvent e) {
                    if (down && inButton(e.getPoint())) onPlay();
                    down = false;
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }

        /**
         * Only the vertical band 54 to 146 counts as the button, matching its drawn 92 px height
         * across the full width.
         */
        private boolean inButton(Point p) { return p.y >= 54 && p.y <= 146; }

        /**
         * Each tick closes 25% of the hover gap, so after 10 ticks about 94% (1 - 0.75^10) is
         * reached, and shown closes 15% of its gap to target. The shine moves 0.035 per tick,
         * taking 40 ticks or about 1.3 s, and restarts every 120 ticks in READY only when no sweep
         * is running.
         */
        void tick() {
            ticks++;
            hoverA += ((over && state == State.READY ? 1 : 0) - hoverA) * 0.25f;
            if (target >= 0) shown += (target - shown) * 0.15;
            if (shine >= 0) { shine += 0.035f; if (shine > 1.4f) shine = -1; }
            else if (state == State.READY && ticks % 120 == 0) shine = 0;
            repaint();
        }

        /** progress : pourcentage 0..1, ou -1 pour une attente indéterminée. */
        void set(String label, String sub, double progress) {
            text = label == null ? "" : label;
            detail = sub == null ? "" : sub;
            error = false;
            if (progress < 0) target = -1;
            else {
                // When a bar starts or progress drops by more than 0.3, shown restarts at half the
                // new value so the bar refills visibly instead of sliding back: after 0.9,
                // set(0.1) gives shown = 0.05. Smaller backward steps keep easing.
                if (target < 0 || progress < target - 0.3) shown = progress * 0.5;
                target = progress;
            }
            repaint();
        }

        /**
         * set() clears the error flag, so the flag is raised only after it.
         */
        void error(String message) { set(message, "", -1); error = true; }

        protected void paintComponent(Graphics g0) {
            Graphics2D g = Theme.smooth((Graphics2D) g0.create());
            int w = getWidth();

            // --- texte en tête ---
            g.setFont(Theme.semibold(13.5f));
            FontMetrics fm = g.getFontMetrics();
            String label = text;
            // Removes two characters at a time while too wide, stopping at four characters, and
            // appends an ellipsis only if something was removed; the detail line below is cut the
            // same way but gets no ellipsis.
            while (fm.stringWidth(label) > w - 18 && label.length() > 4)
                label = label.substring(0, label.length() - 2);
            if (!label.equals(text)) label += "…";
            // The green dot appears only in READY when no error is shown.
            boolean dot = !error && state == State.READY;
            if (dot) {
                g.setColor(Theme.GREEN_LIGHT);
                g.fillOval(0, 9, 8, 8);
            }
            Theme.text(g, label, dot ? 14 : 0, 18, error ? Theme.RED : Theme.TEXT);

            g.setFont(Theme.regular(12f));
            String sub = detail;
            FontMetrics subFm = g.getFontMetrics();
            while (subFm.stringWidth(sub) > w - 4 && sub.length() > 4)
                sub = sub.substring(0, sub.length() - 2);
            Theme.text(g, sub, 0, 38, Theme.TEXT_DIM);

            // --- bouton ---
            int y = 54 + (down && state == State.READY ? 2 : 0);
            // While pressed in READY the face shifts down 2 px onto the darker slab drawn 5 px
            // lower, giving a pushed look.
            int h = 92, arc = 20;
            boolean ready = state == State.READY, working = state == State.WORKING;

            if (ready) {
                // Glow strength is 0.22 at rest, up to 0.18 more on hover, plus a ±0.06 sine
                // pulse; ring i uses pulse / i, so the outer, wider rings are fainter.
                float pulse = 0.22f + hoverA * 0.18f + 0.06f * (float) Math.sin(ticks * 0.08);
                for (int i = 6; i >= 1; i--) {
                    g.setColor(Theme.alpha(Theme.AMBER, pulse / i));
                    g.fillRoundRect(-i * 2, y - i * 2 + 4, w + i * 4, h + i * 4, arc + i * 4, arc + i * 4);
                }
            }
            g.setColor(ready ? new Color(0x8A3E0E) : new Color(40, 28, 60));
            g.fillRoundRect(0, y + 5, w, h, arc, arc);

            if (!ready) {
                g.setColor(new Color(36, 24, 58));
                g.fillRoundRect(0, y, w, h, arc, arc);
                Shape clip = g.getClip();
                g.clip(new RoundRectangle2D.Double(0, y, w, h, arc, arc));
                // A determinate bar never drops below 3% of the width so it stays visible; its
                // shimmer loops every 45 ticks from -60 to fill + 60.
                if (working && target >= 0) {
                    int fill = (int) (w * Math.max(0.03, Math.min(1, shown)));
                    g.setPaint(new GradientPaint(0, y, Theme.GOLD, 0, y + h, Theme.AMBER));
                    g.fillRect(0, y, fill, h);
                    int sx = (int) (((ticks % 45) / 45.0) * (fill + 120)) - 60;
                    g.setPaint(new GradientPaint(sx - 60, 0, new Color(255, 255, 255, 0),
                            sx, 0, new Color(255, 255, 255, 90), true));
                    g.fillRect(0, y, fill, h);
                } else if (working || state == State.LOADING) {
                    int period = 50;
                    int sx = (int) (((ticks % period) / (double) period) * (w + 200)) - 100;
                    g.setPaint(new GradientPaint(sx - 100, 0, new Color(255, 196, 77, 0),
                            sx, 0, new Color(255, 196, 77, 110), true));
                    g.fillRect(0, y, w, h);
                }
                g.setClip(clip);
                g.setColor(new Color(255, 255, 255, 34));
                g.drawRoundRect(0, y, w - 1, h - 1, arc, arc);
            } else {
                g.setPaint(new GradientPaint(0, y, Theme.mix(new Color(0xFFD86B), Color.WHITE, hoverA * 0.15),
                        0, y + h, Theme.mix(Theme.AMBER, new Color(0xFFA24A), hoverA)));
                g.fillRoundRect(0, y, w, h, arc, arc);
                g.setPaint(new GradientPaint(0, y, new Color(255, 255, 255, 110), 0, y + h / 2,
                        new Color(255, 255, 255, 0)));
                g.fillRoundRect(3, y + 3, w - 6, h / 2, arc - 4, arc - 4);

                if (shine >= 0) {
                    Shape clip = g.getClip();
                    g.clip(new RoundRectangle2D.Double(0, y, w, h, arc, arc));
                    // With w = 300 the streak starts at x = -100 at shine 0 and reaches 400 at
                    // shine 1, so by 1.4 it has fully left the button before the sweep ends.
                    int sx = (int) (shine * (w + 200)) - 100;
                    Path2D p = new Path2D.Float();
                    p.moveTo(sx, y); p.lineTo(sx + 50, y); p.lineTo(sx + 10, y + h); p.lineTo(sx - 40, y + h);
                    p.closePath();
                    g.setColor(new Color(255, 255, 255, 90));
                    g.fill(p);
                    g.setClip(clip);
                }
                g.setColor(new Color(255, 255, 255, 120));
                g.drawRoundRect(0, y, w - 1, h - 1, arc, arc);
            }

            // --- libellés du bouton ---
            String title, sub2;
            Color titleC, subC;
            if (ready) {
                Account a = accounts.active();
                title = "JOUER";
                sub2 = a == null ? "Connecte-toi pour commencer"
                        : settings.joinServer ? "Serveur " + (remote != null ? remote.server() : "jeu.example")
                        : "Solo  ·  Solvotra " + (remote != null ? remote.modVersion() : "");
                titleC = Theme.INK;
                subC = new Color(80, 36, 8);
            } else if (working) {
                // shown 0.426 displays "43 %"; indeterminate work shows "PATIENTE…".
                title = target >= 0 ? (int) Math.round(Math.min(1, shown) * 100) + " %" : "PATIENTE…";
                sub2 = "Installation en cours";
                // Above 50% the gold fill lies under the centred text, so dark ink is used for
                // contrast.
                boolean dark = (target >= 0 && shown > 0.5);
                titleC = dark ? Theme.INK : Theme.TEXT;
                subC = dark ? new Color(80, 36, 8) : Theme.TEXT_DIM;
            } else if (state == State.RUNNING) {
                title = "EN JEU";
                sub2 = "Minecraft est ouvert";
                titleC = Theme.TEXT;
                subC = Theme.TEXT_DIM;
            } else {
                title = "CHARGEMENT";
                sub2 = "";
                titleC = Theme.TEXT_DIM;
                subC = Theme.TEXT_DIM;
            }
            g.setFont(Theme.black(34f));
            int tw = g.getFontMetrics().stringWidth(title);
            int ty = y + 48;
            // Dark ink on the bright face gets a light 1 px shadow, other text a dark 2 px one;
            // the test compares by reference with Theme.INK.
            g.setColor(titleC == Theme.INK ? new Color(255, 255, 255, 90) : new Color(0, 0, 0, 100));
            g.drawString(title, (w - tw) / 2, ty + (titleC == Theme.INK ? 1 : 2));
            g.setColor(titleC);
            g.drawString(title, (w - tw) / 2, ty);

            g.setFont(Theme.semibold(12f));
            FontMetrics sf = g.getFontMetrics();
            g.setColor(subC);
            // The subtitle is centred horizontally 20 px above the bottom edge of the face.
            g.drawString(sub2, (w - sf.stringWidth(sub2)) / 2, y + h - 20);
            g.dispose();
        }
    }
}
