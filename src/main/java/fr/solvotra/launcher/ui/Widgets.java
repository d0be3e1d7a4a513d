/*
 * Builds the launcher's styled Swing pieces: a rounded translucent text field, a thin scrollbar
 * skin applied to an existing scroll pane, an animated on/off switch, a RAM slider that snaps to
 * 512 steps, and a rotating arc spinner. Every paint method draws on a copy of the Graphics passed
 * through Theme.smooth and disposes that copy, so its settings stay off the caller's context.
 * Toggle and RamSlider report user changes through the Changed callback and hold at most one
 * listener, which each onChange call replaces. Animation runs on Swing Timers that fire every 16
 * ms.
 */
package fr.solvotra.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicScrollBarUI;

/** Composants Swing réutilisables du launcher. */
@SuppressWarnings("serial")
public final class Widgets {
    private Widgets() {}

    /**
     * The callback carries no arguments, so a listener reads the new state back through isOn or
     * value.
     */
    public interface Changed { void changed(); }

    public static JTextField field(String initial) {
        JTextField f = new JTextField(initial) {
            @Override protected void paintComponent(Graphics g) {
                // The fill is drawn before super.paintComponent so the text lands on top; the
                // field is non-opaque, so super does not paint its own background over it.
                Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
                g2.setColor(new Color(0, 0, 0, 90));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                g2.setColor(isFocusOwner() ? Theme.alpha(Theme.GOLD, 0.8) : new Color(255,255,255,40));
                // Subtracting one from width and height keeps the one-pixel outline inside the
                // component bounds.
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        f.setOpaque(false);
        f.setForeground(Theme.TEXT);
        f.setCaretColor(Theme.GOLD);
        f.setSelectionColor(Theme.alpha(Theme.AMBER, 0.5));
        f.setFont(Theme.regular(13));
        // The empty border only pads the text inside the drawn rounded box, which stands in as the
        // visible frame.
        f.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        return f;
    }

    /** Scrollbar fine, arrondie et discrète, dans le style launcher. */
    public static void style(JScrollPane sp) {
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(18);
        sp.getVerticalScrollBar().setOpaque(false);
        // Width 8 sets the bar's thickness; height 0 leaves its length to the scroll pane layout.
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(8, 0));
        sp.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) {}
            @Override protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
                // The thumb rectangle is empty when the content fits, and then nothing is drawn.
                if (r.isEmpty()) return;
                Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
                // isDragging is inherited from BasicScrollBarUI, so the thumb brightens while the
                // user drags it.
                g2.setColor(new Color(255, 255, 255, isDragging ? 110 : 60));
                g2.fillRoundRect(r.x + 1, r.y, r.width - 2, r.height, 6, 6);
                g2.dispose();
            }
            // Zero-size buttons hide the arrows while still giving BasicScrollBarUI the buttons
            // its layout expects.
            @Override protected JButton createDecreaseButton(int o) { return zero(); }
            @Override protected JButton createIncreaseButton(int o) { return zero(); }
            private JButton zero() { JButton b = new JButton(); b.setPreferredSize(new Dimension(0, 0)); return b; }
        });
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setBackground(new Color(0, 0, 0, 0));
    }

    /** Interrupteur glissant animé. */
    public static class Toggle extends JComponent {
        private boolean on;
        /**
         * anim runs from 0 to 1 and drives both the knob position and the track colour. It starts
         * at the end matching the initial state, so a new toggle does not animate.
         */
        private float anim;
        private final String label;
        private String hint;
        private Changed listener;
        private final Timer t;

        public Toggle(String label, String hint, boolean on) {
            this.label = label; this.hint = hint; this.on = on; this.anim = on ? 1f : 0f;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            t = new Timer(16, e -> {
                float target = this.on ? 1f : 0f;
                // Each tick covers 30% of the remaining distance. Going from 0 toward 1, the
                // values are 0.30, 0.51, 0.657 and so on, and the gap falls below 0.01 after 13
                // ticks, about 208 ms.
                anim += (target - anim) * 0.30f;
                // The qualified Toggle.this.t is needed because the final field t is not yet
                // definitely assigned inside this lambda.
                if (Math.abs(target - anim) < 0.01f) { anim = target; Toggle.this.t.stop(); }
                repaint();
            });
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // A click during an animation just restarts the timer, and anim eases from its
                    // current value toward the new target.
                    Toggle.this.on = !Toggle.this.on; t.start();
                    if (listener != null) listener.changed();
                }
            });
        }
        public boolean isOn() { return on; }
        public void setHint(String hint) { this.hint = hint; repaint(); }
        /**
         * Setting the state from code animates but never calls the listener; only clicks notify
         * it.
         */
        public void setOn(boolean v) { if (on == v) return; on = v; t.start(); }
        public void onChange(Changed c) { this.listener = c; }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            int h = getHeight();
            g2.setFont(Theme.medium(13.5f));
            FontMetrics fm = g2.getFontMetrics();
            // When there is a hint, the label baseline sits 3 px above the middle and the hint
            // goes 17 px lower. Otherwise the label is centred using ascent minus descent.
            int textY = hint != null ? h / 2 - 3 : (h + fm.getAscent() - fm.getDescent()) / 2;
            Theme.text(g2, label, 0, textY, Theme.TEXT);
            if (hint != null) {
                g2.setFont(Theme.regular(11.5f));
                g2.setColor(Theme.TEXT_FAINT);
                g2.drawString(hint, 0, textY + 17);
            }
            // A 42×24 track is right-aligned and vertically centred; an arc equal to the height
            // makes it pill-shaped.
            int rw = 42, rh = 24, rx = getWidth() - rw, ry = (h - rh) / 2;
            Color off = new Color(255, 255, 255, 40);
            g2.setColor(Theme.mix(off, Theme.GOLD, anim));
            g2.fillRoundRect(rx, ry, rw, rh, rh, rh);
            // The knob travels rw - rh = 18 px, from rx+3 to rx+21. With its 18 px diameter, this
            // leaves a 3 px margin at each end.
            int kx = (int) (rx + 3 + anim * (rw - rh));
            g2.setColor(new Color(0, 0, 0, 60));
            g2.fillOval(kx, ry + 4, rh - 6, rh - 6);
            g2.setColor(Color.WHITE);
            g2.fillOval(kx, ry + 3, rh - 6, rh - 6);
            g2.dispose();
        }
    }

    /** Slider de RAM avec graduations en Go, par paliers de 512 Mo. */
    public static class RamSlider extends JComponent {
        private final int min, max;
        private int value;
        private Changed listener;
        private boolean drag;

        public RamSlider(int min, int max, int value) {
            // Forcing max to at least min+512 keeps max - min non-zero for the divisions in set
            // and paintComponent.
            this.min = min; this.max = Math.max(min + 512, max);
            // The initial value is clamped into range but not snapped to a 512 multiple.
            this.value = Math.max(this.min, Math.min(this.max, value));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { drag = true; set(e.getX()); }
                @Override public void mouseDragged(MouseEvent e) { set(e.getX()); }
                @Override public void mouseReleased(MouseEvent e) { drag = false; repaint(); }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
        }
        private void set(int x) {
            int pad = 8, w = getWidth() - pad * 2;
            double frac = Math.max(0, Math.min(1, (double) (x - pad) / w));
            // This snaps to absolute multiples of 512, not to steps counted from min. With min
            // 1024, max 8192 and frac 0.3: 1024 + 2150.4 = 3174.4, /512 = 6.2, rounded to 6,
            // giving 3072.
            int v = (int) Math.round((min + frac * (max - min)) / 512) * 512;
            // Clamping again matters because rounding can overshoot when min or max is not a
            // multiple of 512.
            v = Math.max(min, Math.min(max, v));
            // The listener fires only when the snapped value actually changes, not on every drag
            // event.
            if (v != value) { value = v; if (listener != null) listener.changed(); }
            repaint();
        }
        public int value() { return value; }
        public void onChange(Changed c) { this.listener = c; }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            int w = getWidth(), h = getHeight(), pad = 8, baseY = 21;
            double frac = (double) (value - min) / (max - min);
            int kx = (int) (pad + frac * (w - pad * 2));
            // Track
            g2.setColor(new Color(255, 255, 255, 36));
            g2.fillRoundRect(pad, baseY - 3, w - pad * 2, 6, 6, 6);
            g2.setPaint(new GradientPaint(pad, 0, Theme.AMBER, kx, 0, Theme.GOLD));
            // The filled part is at least 6 px wide so its rounded cap stays visible at the
            // minimum value.
            g2.fillRoundRect(pad, baseY - 3, Math.max(6, kx - pad), 6, 6, 6);
            // Graduations
            g2.setFont(Theme.regular(10.5f));
            // Ticks fall on each multiple of 1024 from the ceiling of min/1024 up to max. For
            // example, min 1536 gives (1536+1023)/1024 = 2, so the first tick is at 2048.
            for (int go = (min + 1023) / 1024; go * 1024 <= max; go++) {
                int x = (int) (pad + ((go * 1024 - min) / (double) (max - min)) * (w - pad * 2));
                g2.setColor(new Color(255, 255, 255, 50));
                g2.fillRect(x, baseY + 7, 1, 4);
                String s = go + "";
                g2.setColor(Theme.TEXT_FAINT);
                // Only the first tick gets the " Go" suffix. Centring uses the width of the number
                // alone, so the suffix extends to the right.
                g2.drawString(s + (go == (min + 1023) / 1024 ? " Go" : ""),
                        x - g2.getFontMetrics().stringWidth(s) / 2, baseY + 24);
            }
            // Knob
            int r = drag ? 10 : 9;
            // The knob radius grows from 9 to 10 while dragging; the shadow is offset 2 px down.
            g2.setColor(new Color(0, 0, 0, 70));
            g2.fillOval(kx - r, baseY - r + 2, r * 2, r * 2);
            g2.setColor(Color.WHITE);
            g2.fillOval(kx - r, baseY - r, r * 2, r * 2);
            g2.setColor(Theme.AMBER);
            g2.fillOval(kx - 4, baseY - 4, 8, 8);
            g2.dispose();
        }
    }

    /** Spinner de chargement orbital. */
    public static class Spinner extends JComponent {
        private float angle;
        /**
         * The angle advances 6 degrees per 16 ms tick.
         */
        private final Timer t = new Timer(16, e -> { angle += 6; repaint(); });
        /**
         * The timer is tied to the component hierarchy: it starts when the spinner is added and
         * stops when it is removed, so a detached spinner leaves no timer running.
         */
        @Override public void addNotify() { super.addNotify(); t.start(); }
        @Override public void removeNotify() { t.stop(); super.removeNotify(); }
        @Override protected void paintComponent(Graphics g) {
            if (!isShowing()) return;
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            // The circle is 4 px smaller than the component and drawn at offset 2, which leaves
            // room for the 3 px round stroke.
            int s = Math.min(getWidth(), getHeight()) - 4;
            g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setColor(new Color(255, 255, 255, 30));
            g2.drawOval(2, 2, s, s);
            g2.setColor(Theme.GOLD);
            // The start angle is negative because Arc2D measures counter-clockwise, so the arc
            // turns clockwise. Its extent swings between 60 and 140 degrees as the sine varies.
            g2.draw(new Arc2D.Double(2, 2, s, s, -angle, 100 + 40 * Math.sin(angle / 40.0), Arc2D.OPEN));
            g2.dispose();
        }
    }
}
