/*
 * Paints one fixed launcher screen of 1100 by 660 pixels with Java2D. It shows the screen in an
 * undecorated window, or with "--shot" and a path it writes it to a PNG file. The constructor
 * loads every image once through img, which returns null on any failure; pix skips null images, so
 * missing art leaves an empty spot. paintComponent draws the cropped background and two darkening
 * veils, then the top bar, headline, news cards, side panel and launch bar in that order, so later
 * layers cover earlier ones. The only field that changes the output is tab, which picks the
 * highlighted title.
 */
package fr.solvotra.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

/** Rendu du launcher. Sert aussi de laboratoire de rendu : `--shot sortie.png`. */
public class LauncherUI extends JPanel {

    /**
     * Palette shared by every helper; GOLD_HI and GOLD_DK are the two ends of the gold gradients
     * in the big title and the progress bars.
     */
    static final Color GOLD = new Color(0xE8B440), GOLD_HI = new Color(0xFFD86A),
            GOLD_DK = new Color(0x9A6A12), PANEL = new Color(0x2C2932),
            PANEL_DK = new Color(0x1C1A21), LINE = new Color(0x4A4552),
            TEXT = new Color(0xEDE8F2), DIM = new Color(0xA49CB0), GREEN = new Color(0x4BD36A);

    /**
     * Every layout coordinate below is an absolute pixel position, so changing W or H resizes the
     * canvas and background without moving any section.
     */
    static final int W = 1100, H = 660;

    BufferedImage helmet, bg, wheat, hammer, sword, hoe;
    /**
     * Index order must match the names in the constructor loop and the ore chips in hero, which
     * pair ingots[i] with the name and colour at the same index.
     */
    BufferedImage[] ingots = new BufferedImage[4]; // titane, amethyste, paladium, endium
    /**
     * Compared by equality with the labels in topBar; a value that matches none of them leaves
     * every tab unhighlighted.
     */
    String tab = "Accueil";

    LauncherUI() {
        setPreferredSize(new Dimension(W, H));
        bg = img("fond.png");
        helmet = img("armor_titane_helmet.png");
        wheat = img("golden_wheat.png");
        hammer = img("hammer_paladium.png");
        sword = img("sword_endium.png");
        hoe = img("hoe_amethyste.png");
        String[] metals = {"titane", "amethyste", "paladium", "endium"};
        for (int i = 0; i < 4; i++) ingots[i] = img("ingot_" + metals[i] + ".png");
    }

    /**
     * Tries the classpath root first and reads from res/ under the working directory only when
     * that resource is absent; any exception yields null, and ImageIO.read also returns null for
     * unreadable formats.
     */
    static BufferedImage img(String n) {
        try {
            InputStream in = LauncherUI.class.getResourceAsStream("/" + n);
            if (in != null) try { return ImageIO.read(in); } finally { in.close(); }
            return ImageIO.read(new File("res/" + n));
        } catch (Exception e) { return null; }
    }

    /**
     * Builds a new Font on every call; AWT substitutes a default family when this one is not
     * installed, so text metrics can differ between machines.
     */
    static Font font(int size, boolean bold) {
        return new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, size);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // fond recadré façon background-size: cover
        if (bg != null) {
            // Cover scaling: the larger ratio makes the image fill both axes, and centring crops
            // the overflow equally. A 1920×1080 image gives max(0.573, 0.611) = 0.611 and is drawn
            // 1173×660 at x = -36.
            double sc = Math.max((double) W / bg.getWidth(), (double) H / bg.getHeight());
            int bw = (int) (bg.getWidth() * sc), bh = (int) (bg.getHeight() * sc);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(bg, (W - bw) / 2, (H - bh) / 2, bw, bh, null);
        }
        // voile gauche pour la lisibilité du texte
        g.setPaint(new GradientPaint(0, 0, new Color(0x10, 0x0E, 0x14, 235),
                620, 0, new Color(0x10, 0x0E, 0x14, 60)));
        // The veil runs from near-opaque at x=0 to light at x=620; the gradient is acyclic, so
        // columns past 620 keep the lighter end colour.
        g.fillRect(0, 0, W, H);
        g.setPaint(new GradientPaint(0, 440, new Color(0x10, 0x0E, 0x14, 0),
                0, H, new Color(0x10, 0x0E, 0x14, 250)));
        // Darkens the bottom 220 rows towards near-opaque beneath the launch bar painted later.
        g.fillRect(0, 440, W, 220);

        // Order matters because each section paints over the previous ones; the border comes last
        // so nothing covers it.
        topBar(g);
        hero(g, 48, 110);
        news(g, 48, 330);
        sidePanel(g, 770, 78);
        bottomBar(g);

        g.setColor(LINE);
        g.drawRect(0, 0, W - 1, H - 1);
    }

    // ---------- barre de titre ----------

    void topBar(Graphics2D g) {
        g.setColor(new Color(0x14, 0x12, 0x19, 230));
        g.fillRect(0, 0, W, 54);
        g.setColor(GOLD_DK);
        g.fillRect(0, 54, W, 1);

        // logo
        pix(g, wheat, 18, 11, 32);
        g.setFont(font(20, true));
        g.setColor(GOLD);
        g.drawString("SOLVOTRA", 60, 35);
        g.setFont(font(11, false));
        g.setColor(DIM);
        // The width is measured with the 20-point bold title font rather than the current 11-point
        // one, so the label starts 14 px after the end of "SOLVOTRA" drawn at x=60.
        g.drawString("LAUNCHER", 66 + g.getFontMetrics(font(20, true)).stringWidth("SOLVOTRA") + 8, 35);

        String[] tabs = {"Accueil", "News", "Mods", "Paramètres"};
        // Tabs run left to right from x=300, each advancing by its own width plus 36; the active
        // tab is bold and wider, which shifts every tab after it.
        int x = 300;
        for (String t : tabs) {
            g.setFont(font(14, t.equals(tab)));
            int tw = g.getFontMetrics().stringWidth(t);
            g.setColor(t.equals(tab) ? TEXT : DIM);
            g.drawString(t, x, 33);
            if (t.equals(tab)) {
                g.setColor(GOLD);
                // The underline spans exactly the measured text and fills rows 50 to 53, ending
                // right above the gold rule at row 54.
                g.fillRect(x, 50, tw, 4);
            }
            x += tw + 36;
        }

        // fenêtre : réduire / fermer
        g.setColor(DIM);
        g.setStroke(new BasicStroke(2f));
        // The minimise and close marks are only drawn here at fixed spots near the right edge;
        // this class handles no clicks on them.
        g.drawLine(1018, 28, 1032, 28);
        g.drawLine(1062, 21, 1076, 35);
        g.drawLine(1076, 21, 1062, 35);
        // The stroke stays set on the shared Graphics2D, so it is reset here or the later card and
        // chip outlines would be 2 px wide.
        g.setStroke(new BasicStroke(1f));
    }

    // ---------- zone principale ----------

    void hero(Graphics2D g, int x, int y) {
        // pastille
        g.setFont(font(13, true));
        g.setColor(GOLD);
        g.drawString("SERVEUR FARM  ·  MINECRAFT 1.8.9  ·  FORGE", x, y);

        // gros titre doré (dégradé + contour foncé)
        goldTitle(g, "SOLVOTRA", font(64, true), x - 3, y + 72);

        g.setFont(font(16, false));
        g.setColor(TEXT);
        g.drawString("Monte tes 3 métiers jusqu'au niveau 100, mine l'azurite,", x, y + 108);
        g.drawString("la rubellite, l'obscurium et la solarite, et forge ton marteau.", x, y + 130);

        // puces des minerais
        String[] names = {"Azurite", "Rubellite", "Obscurium", "Solarite"};
        Color[] cols = {new Color(0x7393B0), new Color(0x8B44B8), new Color(0xDC6A18), new Color(0x21893D)};
        // Each pill is text width + 40 wide (28 px for the icon and gap before the name, 12 px
        // after it), and the next pill starts 10 px later, hence the step of tw + 50.
        int px = x;
        for (int i = 0; i < 4; i++) {
            g.setFont(font(12, true));
            int tw = g.getFontMetrics().stringWidth(names[i]);
            RoundRectangle2D chip = new RoundRectangle2D.Double(px, y + 150, tw + 40, 28, 14, 14);
            // Same hue as the outline, but with alpha 70 so the background shows through the fill.
            g.setColor(new Color(cols[i].getRed(), cols[i].getGreen(), cols[i].getBlue(), 70));
            g.fill(chip);
            g.setColor(cols[i]);
            g.draw(chip);
            pix(g, ingots[i], px + 6, y + 156, 16);
            g.setColor(TEXT);
            g.drawString(names[i], px + 28, y + 169);
            px += tw + 50;
        }
    }

    void goldTitle(Graphics2D g, String s, Font f, int x, int y) {
        // The text is turned into an outline Shape so that one geometry can be filled as a shadow,
        // filled with the gradient and then stroked; x and y are the baseline origin.
        Shape sh = f.createGlyphVector(g.getFontRenderContext(), s).getOutline(x, y);
        g.setColor(new Color(0, 0, 0, 120)); // ombre
        // The shadow is offset by 4 and 5 px through a translation that must be undone exactly, or
        // every later drawing would be shifted too.
        g.translate(4, 5); g.fill(sh); g.translate(-4, -5);
        Rectangle b = sh.getBounds();
        // The gradient spans the glyph bounds vertically, so the text is light at the top and dark
        // at the bottom at any font size.
        g.setPaint(new GradientPaint(0, b.y, GOLD_HI, 0, b.y + b.height, GOLD_DK));
        g.fill(sh);
        g.setColor(new Color(0x3A2606));
        g.setStroke(new BasicStroke(2f));
        g.draw(sh);
        g.setStroke(new BasicStroke(1f));
    }

    // ---------- actualités ----------

    void news(Graphics2D g, int x, int y) {
        g.setFont(font(15, true));
        g.setColor(TEXT);
        g.drawString("Dernières nouveautés", x, y);
        g.setColor(GOLD);
        g.fillRect(x, y + 8, 40, 3);

        String[][] items = {
                {"Mise à jour 2.0.0", "1 déc.", "Passage en 1.8.9, homes, shop, tiroirs, elevator."},
                {"Armures 3D v2", "Bientôt", "Nouveaux modèles bien plus détaillés pour les 4 sets."},
                {"Serveur 24h/24", "Annonce", "Rejoins-nous à tout moment, le monde tourne en continu."}};
        // icons[i] goes with items[i]; both arrays must keep the same length and order.
        BufferedImage[] icons = {hammer, sword, wheat};

        // Three 228 px cards with 14 px gaps start at x = 48, 290 and 532; the last one ends at
        // 760, just left of the side panel at 770.
        int cw = 228, gap = 14;
        for (int i = 0; i < 3; i++) {
            int cx = x + i * (cw + gap), cy = y + 24;
            card(g, cx, cy, cw, 150);
            // illustration carrée
            g.setColor(new Color(0x3A3542));
            g.fillRoundRect(cx + 14, cy + 14, 44, 44, 10, 10);
            pix(g, icons[i], cx + 20, cy + 20, 32);
            // tag
            g.setFont(font(11, true));
            g.setColor(GOLD);
            // Each item row holds the title, a short tag shown upper-cased here, and a description
            // wrapped to cw - 28 = 200 px with 17 px lines.
            g.drawString(items[i][1].toUpperCase(), cx + 70, cy + 30);
            g.setFont(font(14, true));
            g.setColor(TEXT);
            g.drawString(items[i][0], cx + 70, cy + 50);
            g.setFont(font(12, false));
            g.setColor(DIM);
            wrap(g, items[i][2], cx + 14, cy + 82, cw - 28, 17);
            g.setFont(font(12, true));
            g.setColor(GOLD);
            g.drawString("Lire la suite  →", cx + 14, cy + 136);
        }
    }

    // ---------- panneau de droite ----------

    void sidePanel(Graphics2D g, int x, int y) {
        // Three stacked cards fill rows 78–206, 222–326 and 342–480, well above the launch bar at
        // 564.
        int w = 300;
        // statut serveur
        card(g, x, y, w, 128);
        g.setFont(font(11, true));
        g.setColor(DIM);
        g.drawString("SERVEUR", x + 18, y + 26);
        g.setColor(GREEN);
        g.fillOval(x + w - 92, y + 16, 10, 10);
        g.setFont(font(12, true));
        g.drawString("En ligne", x + w - 76, y + 26);
        g.setFont(font(17, true));
        g.setColor(TEXT);
        g.drawString("play.serveur.example", x + 18, y + 54);
        g.setFont(font(12, false));
        g.setColor(DIM);
        g.drawString("Joueurs", x + 18, y + 82);
        g.drawString("Ping", x + 180, y + 82);
        g.setFont(font(15, true));
        g.setColor(TEXT);
        g.drawString("12 / 20", x + 18, y + 104);
        g.drawString("38 ms", x + 180, y + 104);
        // The bar fraction and the "12 / 20" text are separate literals; 0.60 of 140 px fills 84
        // px.
        bar(g, x + 18, y + 113, 140, 5, 0.60);

        // profil
        int py = y + 144;
        card(g, x, py, w, 104);
        g.setFont(font(11, true));
        g.setColor(DIM);
        g.drawString("COMPTE", x + 18, py + 26);
        head(g, x + 18, py + 38, 48);
        g.setFont(font(16, true));
        g.setColor(TEXT);
        g.drawString("TonPseudo", x + 80, py + 58);
        g.setFont(font(12, false));
        g.setColor(DIM);
        g.drawString("Compte Microsoft", x + 80, py + 78);
        g.setFont(font(12, true));
        g.setColor(GOLD);
        g.drawString("Changer", x + w - 72, py + 26);

        // réglages rapides
        int ry = py + 120;
        card(g, x, ry, w, 138);
        g.setFont(font(11, true));
        g.setColor(DIM);
        g.drawString("RÉGLAGES RAPIDES", x + 18, ry + 26);
        // RAM
        g.setFont(font(13, false));
        g.setColor(TEXT);
        g.drawString("Mémoire allouée", x + 18, ry + 52);
        g.setFont(font(13, true));
        g.setColor(GOLD);
        g.drawString("4 Go", x + w - 56, ry + 52);
        // The knob fraction and the "4 Go" text are separate literals; 0.375 puts the knob 99 px
        // into the 264 px track, near the second label at 88 px.
        slider(g, x + 18, ry + 64, w - 36, 0.375);
        // plein écran
        g.setFont(font(13, false));
        g.setColor(TEXT);
        g.drawString("Plein écran au lancement", x + 18, ry + 122);
        // Passing true gives a gold track with the knob on the right.
        toggle(g, x + w - 62, ry + 107, true);
    }

    // ---------- barre de lancement ----------

    void bottomBar(Graphics2D g) {
        // The bar covers rows 564 to 659, that is 96 px, over the darker bottom veil.
        int by = 564;
        g.setColor(new Color(0x14, 0x12, 0x19, 235));
        g.fillRect(0, by, W, H - by);
        g.setColor(GOLD_DK);
        g.fillRect(0, by, W, 1);

        // infos mise à jour
        g.setFont(font(12, true));
        g.setColor(DIM);
        g.drawString("PRÊT À JOUER", 48, by + 34);
        g.setFont(font(13, false));
        g.setColor(TEXT);
        g.drawString("Solvotra 2.0.0  ·  Forge 1.8.9  ·  Tous les fichiers sont à jour", 48, by + 56);
        // A fraction of 1.0 fills the whole 640 px track.
        bar(g, 48, by + 68, 640, 8, 1.0);
        g.setFont(font(11, false));
        g.setColor(DIM);
        g.drawString("100 %", 700, by + 77);

        // bouton JOUER
        int bx = 770, bw = 300, bh = 62, bys = by + 17;
        g.setColor(new Color(0, 0, 0, 120));
        g.fillRoundRect(bx + 3, bys + 5, bw, bh, 12, 12); // ombre
        g.setPaint(new GradientPaint(0, bys, GOLD_HI, 0, bys + bh, new Color(0xC98A1C)));
        g.fillRoundRect(bx, bys, bw, bh, 12, 12);
        g.setColor(new Color(0x7A4E0A));
        g.setStroke(new BasicStroke(2f));
        g.drawRoundRect(bx, bys, bw, bh, 12, 12);
        g.setStroke(new BasicStroke(1f));
        g.setColor(new Color(255, 255, 255, 90));
        g.fillRoundRect(bx + 6, bys + 4, bw - 12, 8, 6, 6);
        g.setFont(font(24, true));
        g.setColor(new Color(0x3A2606));
        String play = "JOUER";
        int pw = g.getFontMetrics().stringWidth(play);
        // The label is centred and then moved 12 px right; the triangle starts 30 px before the
        // label and is 18 px wide, leaving a 12 px gap.
        g.drawString(play, bx + (bw - pw) / 2 + 12, bys + 41);
        // triangle ▶
        int tx = bx + (bw - pw) / 2 + 12 - 30, ty = bys + 32;
        Path2D tri = new Path2D.Double();
        // The triangle is 22 px tall, centred on ty, with its tip pointing right.
        tri.moveTo(tx, ty - 11); tri.lineTo(tx, ty + 11); tri.lineTo(tx + 18, ty); tri.closePath();
        g.fill(tri);
    }

    // ---------- briques ----------

    void card(Graphics2D g, int x, int y, int w, int h) {
        // The fill is slightly translucent (alpha 225); the highlight line is inset 8 px at each
        // end so it stays clear of the rounded corners.
        g.setColor(new Color(0x2C, 0x29, 0x32, 225));
        g.fillRoundRect(x, y, w, h, 12, 12);
        g.setColor(LINE);
        g.drawRoundRect(x, y, w, h, 12, 12);
        g.setColor(new Color(255, 255, 255, 18));
        g.drawLine(x + 8, y + 1, x + w - 8, y + 1);
    }

    void bar(Graphics2D g, int x, int y, int w, int h, double p) {
        g.setColor(PANEL_DK);
        // An arc equal to the height gives fully rounded ends; the fill width is w * p truncated,
        // so 0.6 of 140 gives 84 px.
        g.fillRoundRect(x, y, w, h, h, h);
        // The gradient always spans the whole track, so a partial fill shows only its darker part.
        g.setPaint(new GradientPaint(x, 0, GOLD_DK, x + w, 0, GOLD_HI));
        g.fillRoundRect(x, y, (int) (w * p), h, h, h);
    }

    void slider(Graphics2D g, int x, int y, int w, double p) {
        bar(g, x, y + 6, w, 6, p);
        // The knob centre lies at the end of the filled part, so knob and bar stay in step for any
        // p.
        int kx = x + (int) (w * p);
        g.setColor(GOLD_HI);
        g.fillOval(kx - 8, y + 1, 16, 16);
        g.setColor(GOLD_DK);
        g.drawOval(kx - 8, y + 1, 16, 16);
        g.setFont(font(10, false));
        g.setColor(DIM);
        String[] lab = {"2 Go", "4 Go", "6 Go", "8 Go"};
        for (int i = 0; i < 4; i++)
            g.drawString(lab[i], x + (int) (w * (i / 3.0)) - (i == 3 ? 24 : i == 0 ? 0 : 12), y + 30);
    }

    void toggle(Graphics2D g, int x, int y, boolean on) {
        g.setColor(on ? GOLD : LINE);
        g.fillRoundRect(x, y, 44, 22, 22, 22);
        g.setColor(Color.WHITE);
        // An 18 px knob in a 44 by 22 track leaves 2 px of margin on every side in both states (24
        // + 18 = 42).
        g.fillOval(on ? x + 24 : x + 2, y + 2, 18, 18);
    }

    void head(Graphics2D g, int x, int y, int size) {
        g.setColor(new Color(0x3A3542));
        g.fillRoundRect(x, y, size, size, 10, 10);
        // The helmet is inset 6 px on each side of the square.
        pix(g, helmet, x + 6, y + 6, size - 12);
        g.setColor(GOLD);
        g.drawRoundRect(x, y, size, size, 10, 10);
    }

    // ---------- utilitaires ----------

    void pix(Graphics2D g, BufferedImage im, int x, int y, int size) {
        if (im == null) return;
        // Nearest-neighbour keeps small pixel art sharp when enlarged; the previous hint, such as
        // the bilinear one set for the background, is put back only when one was set.
        Object h = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(im, x, y, size, size, null);
        if (h != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, h);
    }

    void wrap(Graphics2D g, String s, int x, int y, int max, int lineH) {
        String line = "";
        // Greedy wrap: words are added while the line fits in max; when adding a word would
        // overflow, the current line is drawn and the word starts the next line. The loop only
        // splits on single spaces.
        for (String word : s.split(" ")) {
            String t = line.isEmpty() ? word : line + " " + word;
            if (g.getFontMetrics().stringWidth(t) > max) {
                g.drawString(line, x, y);
                line = word;
                y += lineH;
            } else line = t;
        }
        // The last partial line is drawn here after the loop.
        g.drawString(line, x, y);
    }

    // ---------- point d'entrée (aperçu) ----------

    public static void main(String[] args) throws Exception {
        LauncherUI ui = new LauncherUI();
        // Both "--shot" and a path are needed; with "--shot" alone the window opens instead.
        if (args.length > 1 && args[0].equals("--shot")) {
            // Gives the off-screen panel its bounds so that paint draws it at full size.
            ui.setSize(W, H);
            BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            ui.paint(g);
            g.dispose();
            ImageIO.write(out, "png", new File(args[1]));
            return;
        }
        JFrame f = new JFrame("Solvotra Launcher");
        // The frame has no system title bar; the painted bar stands in for it visually.
        f.setUndecorated(true);
        f.setContentPane(ui);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }
}
