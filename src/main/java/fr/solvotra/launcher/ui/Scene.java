package fr.solvotra.launcher.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/** Décor du monde derrière l'interface, décalé en douceur selon la position du curseur. */
class Scene extends JComponent {
    /** Décalage maximal du décor, en pixels, de chaque côté. */
    private static final int SHIFT = 18;
    private float lookX, lookY, offX, offY;

    /** Curseur dans la fenêtre, de -1 à 1 sur chaque axe. */
    void look(float x, float y) { lookX = x; lookY = y; }

    /** Rapproche le décalage de la cible (appelé ~30 fois par seconde). */
    void tick() {
        offX += (-lookX * SHIFT - offX) * 0.08f;
        offY += (-lookY * SHIFT - offY) * 0.08f;
        repaint();
    }

    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        int w = getWidth(), h = getHeight();
        g.setColor(new Color(14, 8, 30));
        g.fillRect(0, 0, w, h);
        BufferedImage bg = Theme.image("fond.png");
        // Couvre la fenêtre plus la marge du décalage, en gardant les proportions.
        double sc = Math.max((w + 2.0 * SHIFT) / bg.getWidth(), (h + 2.0 * SHIFT) / bg.getHeight());
        int bw = (int) (bg.getWidth() * sc), bh = (int) (bg.getHeight() * sc);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(bg, (w - bw) / 2 + Math.round(offX), (h - bh) / 2 + Math.round(offY), bw, bh, null);
        g.dispose();
    }
}
