/*
 * Draws a custom Swing button by hand in one of six styles, from the large PLAY button with a glow
 * to bare links and title-bar icons. A 16 ms Swing timer eases the hover and press values toward
 * the current mouse state and repaints on each tick. It stops itself once both values settle,
 * unless the pulsing halo is on. The mouse listener only sets flags and starts the timer.
 * Releasing fires the action only when the press began on the button and the pointer is still over
 * it. The icon, glyph and sub setters return this, so they can be chained after the constructor.
 */
package fr.solvotra.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.Timer;

/** Boutons du launcher : du « PLAY » massif géant à la petite icône, en passant
 *  par les ghosts discrets. Tous s'animent au survol. */
public class Btn extends JComponent {
    /**
     * paintComponent picks its branch from the style: PLAY has its own method, and PRIMARY and
     * DANGER share one branch that differs only in colour and label colour.
     */
    public enum Style { PLAY, PRIMARY, GHOST, ICON, DANGER, LINK }
    private String text; private String sub; private BufferedImage icon; private String glyph;
    private final Style style;
    private Runnable action;
    private float hover, press;         // 0..1 pour l'interpolation d'animation
    private boolean over, down, pulsing; private float pulse;    // pulse : phase du halo animé
    private final Timer timer;

    public Btn(String text, Style style, Runnable action) {
        this.text = text; this.style = style; this.action = action;
        setOpaque(false); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); setFocusable(false);
        // Each tick moves hover 22% and press 35% of the way toward their targets, so the motion
        // is exponential easing; hover from 0 toward 1 goes 0.22, 0.39, 0.52 and so on.
        timer = new Timer(16, e -> {
            // A disabled button targets 0 for both values, so its hover glow fades even if the
            // pointer stays on it.
            float ht = over && isEnabled() ? 1f : 0f, pt = down && isEnabled() ? 1f : 0f;
            hover += (ht - hover) * 0.22f; press += (pt - press) * 0.35f;
            if (pulsing) pulse += 0.045f;                 // anime le halo d'attention
            // The timer keeps running while pulsing or while either value is 0.01 or more from its
            // target; otherwise it snaps both values to their targets so no tiny residue remains,
            // then stops.
            if (pulsing || Math.abs(ht - hover) >= 0.01f || Math.abs(pt - press) >= 0.01f) {
                repaint();
            } else { hover = ht; press = pt; ((Timer) e.getSource()).stop(); repaint(); }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { over = true; timer.start(); }
            // Leaving clears down, so a press dragged off the button and released elsewhere never
            // fires.
            public void mouseExited(MouseEvent e)  { over = false; down = false; timer.start(); }
            public void mousePressed(MouseEvent e) { down = true; timer.start(); }
            public void mouseReleased(MouseEvent e) {
                // fire is captured before down is reset, and it needs both a press that started
                // here and a release while still over the button.
                boolean fire = down && over; down = false; timer.start();
                if (fire && isEnabled() && Btn.this.action != null) Btn.this.action.run();
            }
        });
    }
    public Btn icon(BufferedImage img) { icon = img; repaint(); return this; }
    public Btn glyph(String g) { glyph = g; repaint(); return this; }
    public Btn sub(String s) { sub = s; repaint(); return this; }
    public void setText(String t) { text = t; repaint(); }
    public String getText() { return text; }
    public void setAction(Runnable a) { action = a; }
    /**
     * The timer must run for pulse to advance; turning pulsing off lets the timer stop by itself
     * once hover and press settle.
     */
    public void setPulsing(boolean p) { pulsing = p; if (p) timer.start(); repaint(); }  // halo pulsant
    @Override public void setEnabled(boolean e) { super.setEnabled(e); setCursor(Cursor.getPredefinedCursor(e ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR)); repaint(); }

    @Override protected void paintComponent(Graphics g0) {
        // Painting works on a copy of the Graphics, so paint, stroke and font changes never reach
        // the caller's context; the copy is disposed at the end.
        Graphics2D g = Theme.smooth((Graphics2D) g0.create());
        int w = getWidth(), h = getHeight(); boolean en = isEnabled();
        switch (style) {
            case PLAY -> paintPlay(g, w, h, en);
            case PRIMARY, DANGER -> {
                Color base = style == Style.DANGER ? Theme.RED : Theme.GOLD;
                Color top = en ? Theme.mix(base, Color.WHITE, 0.10 + hover * 0.15) : new Color(80, 70, 92);
                Color bot = en ? Theme.mix(style == Style.DANGER ? base : Theme.AMBER, Color.BLACK, 0.05 - hover * 0.05) : new Color(58, 50, 70);
                // The face sinks at most 1 px: (int)(press * 1.5) only reaches 1 once press is
                // about 0.67 or more.
                int ty = (int) (press * 1.5);
                g.setPaint(new GradientPaint(0, 0, top, 0, h, bot));
                g.fillRoundRect(0, ty, w, h - ty, 12, 12);
                g.setColor(new Color(255, 255, 255, en ? 50 : 15)); g.drawRoundRect(0, ty, w - 1, h - 1 - ty, 12, 12);
                // Passing h + ty instead of h shifts the label's centre down by ty, so the text
                // sinks along with the pressed face.
                label(g, w, h + ty, en ? (style == Style.DANGER ? Theme.TEXT : Theme.INK) : Theme.TEXT_FAINT, Theme.bold(14f));
            }
            case GHOST -> {
                g.setColor(new Color(255, 255, 255, (int) (14 + hover * 22 + press * 10)));
                g.fillRoundRect(0, 0, w, h, 12, 12);
                g.setColor(new Color(255, 255, 255, (int) (34 + hover * 40))); g.drawRoundRect(0, 0, w - 1, h - 1, 12, 12);
                label(g, w, h, en ? Theme.TEXT : Theme.TEXT_FAINT, Theme.medium(13f));
            }
            case ICON -> {
                if (hover > 0.01f) {
                    // The "✕" glyph gets a red fill of up to 0.9 alpha on hover, while every other
                    // glyph gets a faint white wash of up to 0.12.
                    g.setColor(Theme.alpha("✕".equals(glyph) ? Theme.RED : Color.WHITE, ("✕".equals(glyph) ? 0.9 : 0.12) * hover));
                    g.fillRect(0, 0, w, h);
                }
                label(g, w, h, Theme.mix(Theme.TEXT_DIM, Color.WHITE, hover), Theme.medium(15f));
            }
            case LINK -> label(g, w, h, Theme.mix(Theme.TEXT_DIM, Theme.GOLD, hover), Theme.medium(12.5f));
        }
        g.dispose();
    }

    private void label(Graphics2D g, int w, int h, Color fg, Font f) {
        g.setFont(f); FontMetrics fm = g.getFontMetrics();
        // An icon reserves 18 px. The vector glyphs "✕" and "—" reserve no width because they are
        // drawn at the component's centre, apart from the text layout.
        int iw = icon != null ? 18 : 0, vw = glyph != null && !"✕".equals(glyph) && !"—".equals(glyph) ? fm.stringWidth(glyph) : 0;
        String t = text == null ? "" : text; int tw = fm.stringWidth(t);
        // The 8 px gap is added only when there is both text and an icon or text glyph in front of
        // it.
        int gap = (iw > 0 || vw > 0) && tw > 0 ? 8 : 0;
        // The content block is centred horizontally; for example w = 200 and content 100 wide give
        // x = 50. The baseline centres ascent minus descent on h.
        int x = (w - (iw + vw + gap + tw)) / 2, base = (h + fm.getAscent() - fm.getDescent()) / 2;
        if (icon != null) { g.drawImage(icon, x, (h - 18) / 2, 18, 18, null); x += iw; }
        if (glyph != null) {
            g.setColor(fg);
            // Vector glyphs ignore x and are drawn at the middle of the button, so pairing them
            // with text would make them overlap.
            if ("✕".equals(glyph) || "—".equals(glyph)) vector(g, glyph, w / 2, h / 2, fg); else g.drawString(glyph, x, base);
            x += vw;
        }
        x += gap; if (tw > 0) Theme.text(g, t, x, base, fg);
    }
    /** Dessine un glyphe en vectoriel (✕ ou —), centré en cx,cy. */
    static void vector(Graphics2D g, String glyph, int cx, int cy, Color fg) {
        g.setColor(fg);
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if ("✕".equals(glyph)) { g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5); g.drawLine(cx + 5, cy - 5, cx - 5, cy + 5); }
        else { g.drawLine(cx - 6, cy, cx + 6, cy); }          // « — »
    }

    private void paintPlay(Graphics2D g, int w, int h, boolean en) {
        // PLAY sinks further than PRIMARY, up to 2 px, once press reaches 1.
        int ty = (int) (press * 2);
        if (en) {
            // Halo vert diffus derrière le bouton ; quand pulsing est actif, il pulse
            // pour attirer l'œil.
            float a = 0.35f + 0.25f * hover + (pulsing ? 0.15f * (float) Math.sin(pulse) + 0.15f : 0f);
            g.setPaint(new RadialGradientPaint(w / 2f, h / 2f, w * 0.62f,
                    new float[]{0f, 1f}, new Color[]{Theme.alpha(Theme.GREEN_LIGHT, a), new Color(0, 0, 0, 0)}));
            g.fillRect(0, 0, w, h);
        }
        // bh leaves 4 px below the face for a darker slab drawn 4 px lower. As ty grows, the face
        // slides down over that slab and looks pressed.
        int pad = 6, bh = h - pad * 2 - 4, bw = w - pad * 2;
        Color top = en ? Theme.mix(new Color(0x76, 0xD8, 0x4A), Color.WHITE, hover * 0.12) : new Color(0x5A, 0x62, 0x5A);
        Color bot = en ? Theme.mix(new Color(0x3C, 0x9A, 0x25), new Color(0x4D, 0xB1, 0x2F), hover) : new Color(0x3E, 0x45, 0x3E);
        g.setColor(en ? new Color(0x1F, 0x5C, 0x12) : new Color(0x2A, 0x30, 0x2A));
        g.fillRoundRect(pad, pad + 4, bw, bh, 16, 16);
        g.setPaint(new GradientPaint(0, pad + ty, top, 0, pad + ty + bh, bot));
        g.fillRoundRect(pad, pad + ty, bw, bh, 16, 16);
        // The white gloss covers only the upper half of the face and fades to transparent at its
        // middle.
        g.setPaint(new GradientPaint(0, pad + ty, new Color(255, 255, 255, en ? 70 : 20), 0, pad + ty + bh / 2, new Color(255, 255, 255, 0)));
        g.fillRoundRect(pad + 2, pad + ty + 2, bw - 4, bh / 2, 14, 14);
        g.setColor(new Color(255, 255, 255, en ? 60 : 20)); g.drawRoundRect(pad, pad + ty, bw - 1, bh - 1, 16, 16);
        g.setFont(Theme.black(sub != null ? 26f : 28f));
        FontMetrics fm = g.getFontMetrics();
        String t = text; int tx = pad + (bw - fm.stringWidth(t)) / 2;
        // With a subtitle, the main line rises 7 px and the subtitle is drawn 18 px below its
        // baseline, keeping the pair roughly centred.
        int ty2 = pad + ty + bh / 2 - (sub != null ? 7 : 0) + (fm.getAscent() - fm.getDescent()) / 2;
        // A translucent black copy 2 px lower acts as a drop shadow under the label.
        g.setColor(new Color(0, 0, 0, 90)); g.drawString(t, tx, ty2 + 2);
        g.setColor(en ? Color.WHITE : Theme.TEXT_FAINT); g.drawString(t, tx, ty2);
        if (sub != null) { g.setFont(Theme.medium(11.5f)); FontMetrics f2 = g.getFontMetrics();
            g.setColor(en ? new Color(236, 255, 226, 220) : Theme.TEXT_FAINT);
            g.drawString(sub, pad + (bw - f2.stringWidth(sub)) / 2, ty2 + 18); }
    }

    /**
     * click runs the action from code under the same enabled check as a mouse release, with no
     * animation.
     */
    public void click() { if (isEnabled() && action != null) action.run(); }

    /** Adapte un ActionListener en Runnable (appelé avec un événement null). */
    public static Runnable run(ActionListener al) { return () -> al.actionPerformed(null); }
}
