/*
 * Holds shared static state and helpers for painting the interface: a fixed palette, a font
 * family, an image cache, and colour and text utilities. init replaces the default logical
 * sans-serif family with "DejaVu Sans" when that family is installed. Every font helper reads that
 * family when called, and medium, semibold and black map onto only two weights. image loads each
 * resource once and keeps it in a map guarded by the class lock.
 */
package fr.solvotra.launcher.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Couleurs, polices, images et petites aides de dessin partagées par toute l'interface. */
public final class Theme {
    public static final Color GOLD = new Color(0xE8B440);
    public static final Color AMBER = new Color(0xFF8E3C);
    public static final Color TEXT = new Color(0xEDE8F2);
    public static final Color TEXT_DIM = new Color(0xA49CB0);
    public static final Color TEXT_FAINT = new Color(0x6E6680);
    public static final Color RED = new Color(0xFF5C5C);
    public static final Color INK = new Color(0x3A2606);
    public static final Color CARD = new Color(24, 14, 44);
    public static final Color GREEN_LIGHT = new Color(0x7BE36A);

    /**
     * Fonts created before init runs keep the default family; only fonts built afterwards pick up
     * DejaVu Sans.
     */
    private static String family = Font.SANS_SERIF;
    private static final Map<String, BufferedImage> IMAGES = new HashMap<String, BufferedImage>();

    private Theme() {}

    /** Choisit la police de l'interface parmi celles de la machine. */
    public static void init() {
        if (Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()).contains("DejaVu Sans"))
            family = "DejaVu Sans";
    }

    /**
     * The font is created at size 1 and then sized with deriveFont(float), which allows fractional
     * sizes such as 13.5.
     */
    public static Font regular(float size) { return new Font(family, Font.PLAIN, 1).deriveFont(size); }
    public static Font medium(float size) { return regular(size); }
    public static Font semibold(float size) { return bold(size); }
    public static Font bold(float size) { return new Font(family, Font.BOLD, 1).deriveFont(size); }
    public static Font black(float size) { return bold(size); }

    /** Image des ressources, chargée une seule fois ; vide si elle manque. */
    public static synchronized BufferedImage image(String name) {
        BufferedImage img = IMAGES.get(name);
        if (img == null) {
            try (InputStream in = Theme.class.getResourceAsStream("/" + name)) {
                img = ImageIO.read(in);
            } catch (Exception e) {
                img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
            IMAGES.put(name, img);
        }
        return img;
    }

    /**
     * The hints are set on the given context, which is returned so that calls can be chained.
     */
    public static Graphics2D smooth(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return g;
    }

    /** La couleur avec une opacité de a (0..1). */
    public static Color alpha(Color c, double a) {
        // The opacity is clamped to 0..1 and replaces the colour's own alpha. For example, a = 0.5
        // gives round(127.5) = 128.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(255 * Math.max(0, Math.min(1, a))));
    }

    /** Mélange de a vers b : t = 0 donne a, t = 1 donne b. */
    public static Color mix(Color a, Color b, double t) {
        // t is clamped and all four channels are interpolated. For example, mixing black and white
        // at 0.5 gives 128, 128, 128.
        double k = Math.max(0, Math.min(1, t));
        return new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k),
                (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * k));
    }

    public static void text(Graphics2D g, String s, int x, int y, Color c) {
        g.setColor(c);
        g.drawString(s, x, y);
    }

    /** Coupe le texte en lignes d'au plus width pixels ; chaque \n commence une ligne. */
    public static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> out = new ArrayList<String>();
        // The -1 limit keeps trailing empty paragraphs, so "a\n" yields the two lines "a" and "".
        for (String para : text.split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ")) {
                // Runs of spaces produce empty words, which are dropped, so extra spaces collapse
                // to one.
                if (word.isEmpty()) continue;
                String t = line.isEmpty() ? word : line + " " + word;
                // A word is moved to a new line only when the current line is non-empty. A single
                // word wider than width therefore still takes a line of its own, unsplit.
                if (!line.isEmpty() && fm.stringWidth(t) > width) {
                    out.add(line);
                    line = word;
                } else line = t;
            }
            out.add(line);
        }
        return out;
    }
}
