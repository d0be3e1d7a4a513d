/*
 * Provides a modal sheet: a full-size panel that darkens what lies beneath it and holds a centred
 * card with a title, a close button and subclass content. open places it on a layer and starts a
 * 16 ms Swing timer that raises alpha step by step; close runs the same timer downward. At zero
 * the overlay removes itself from its parent and then runs the onClosed callback. alpha drives the
 * backdrop darkness, the opacity of every child and, through layoutCard, the card's slide into
 * place; subclasses add their components to card using cw and ch.
 */
package fr.solvotra.launcher.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/** Feuille flottante centrée, assombrissant le reste de l'interface. */
public class Overlay extends JPanel {
    protected final JPanel card;
    /**
     * Card width and height; subclasses lay out their content against these.
     */
    protected final int cw, ch;
    private float alpha;          // 0 fermé → 1 ouvert
    /**
     * Direction of the fade timer, set by open and close.
     */
    private boolean closing;
    private Runnable onClosed;
    private final Timer fade;
    private final String title;
    private boolean closeOnScrim = true;

    public Overlay(final String title, int cw, int ch) {
        // Null layout: the card is positioned by hand in layoutCard.
        super(null);
        this.title = title;
        this.cw = cw;
        this.ch = ch;
        setOpaque(false);

        card = new JPanel(null) {
            @Override protected void paintComponent(Graphics rawG) {
                Graphics2D g = Theme.smooth((Graphics2D) rawG.create());
                // ombre portée sous la carte
                g.setColor(new Color(0, 0, 0, 90));
                // Shadow offset 4 px right and 8 px down; the card face is 4 px shorter than the
                // panel so the shadow shows beneath it.
                g.fillRoundRect(4, 8, getWidth() - 8, getHeight() - 8, 22, 22);
                g.setColor(Theme.CARD);
                g.fillRoundRect(0, 0, getWidth(), getHeight() - 4, 20, 20);
                g.setColor(new Color(255, 255, 255, 26));
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 5, 20, 20);
                if (Overlay.this.title != null) {
                    // A 3 px gold bar along the top edge, drawn only when a title exists.
                    g.setPaint(new GradientPaint(0, 0, Theme.GOLD, 0, 60, Theme.alpha(Theme.GOLD, 0.0)));
                    g.fillRoundRect(0, 0, getWidth(), 3, 3, 3);
                    g.setFont(Theme.bold(20f));
                    Theme.text(g, Overlay.this.title, 28, 44, Theme.TEXT);
                }
                g.dispose();
            }
        };
        card.setOpaque(false);
        add(card);

        Btn closeX = new Btn(null, Btn.Style.ICON, new Runnable() {
            @Override public void run() { close(); }
        }).glyph("✕");
        // Sits at the card's top right, 50 px in from its right edge.
        closeX.setBounds(cw - 50, 14, 34, 30);
        card.add(closeX);

        // clic à l'extérieur de la carte = fermer
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // The bounds check keeps clicks that land on the card from closing it.
                if (closeOnScrim && !card.getBounds().contains(e.getPoint())) close();
            }
        });

        fade = new Timer(16, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // At 0.12 per tick a full fade takes 9 ticks of 16 ms, about 0.15 s.
                alpha += closing ? -0.12f : 0.12f;
                if (alpha >= 1f) { alpha = 1f; fade.stop(); }
                if (alpha <= 0f) {
                    alpha = 0f;
                    fade.stop();
                    // Removal happens only once fully transparent, and onClosed runs after
                    // removal.
                    if (getParent() != null) {
                        Container p = getParent();
                        p.remove(Overlay.this);
                        p.repaint();
                    }
                    if (onClosed != null) onClosed.run();
                    return;
                }
                layoutCard();
                repaint();
            }
        });
    }

    public void setCloseOnScrim(boolean on) { closeOnScrim = on; }

    /** Action lancée une fois le fondu de fermeture terminé. */
    public void onClosed(Runnable r) { onClosed = r; }

    public void open(JComponent layer) {
        // Covers the whole layer; on a JLayeredPane it goes to the modal layer, above regular
        // content.
        setBounds(0, 0, layer.getWidth(), layer.getHeight());
        if (layer instanceof JLayeredPane)
            ((JLayeredPane) layer).add(this, JLayeredPane.MODAL_LAYER);
        else layer.add(this, 0);
        // Reset so a reopened overlay fades in from transparent.
        alpha = 0f;
        closing = false;
        layoutCard();
        fade.start();
    }

    public void close() {
        // Calling close during the fade-in simply reverses the timer from the current alpha.
        closing = true;
        fade.start();
    }

    private void layoutCard() {
        // ease-out quadratique : le panneau ralentit en se posant
        float t = 1f - (1f - alpha) * (1f - alpha);
        int w = getWidth(), h = getHeight();
        int y = (h - ch) / 2 + (int) ((1f - t) * 24f);   // descend de 24 px
        card.setBounds((w - cw) / 2, y, cw, ch);
    }

    @Override protected void paintComponent(Graphics rawG) {
        Graphics2D g = (Graphics2D) rawG.create();
        // Backdrop darkness reaches an alpha of 175 when fully open.
        g.setColor(new Color(8, 4, 18, (int) (175 * alpha)));   // le fond assombri fond en même temps
        g.fillRect(0, 0, getWidth(), getHeight());
        g.dispose();
    }

    @Override protected void paintChildren(Graphics rawG) {
        Graphics2D g = (Graphics2D) rawG.create();
        // le contenu suit le fondu
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, alpha))));
        super.paintChildren(g);
        g.dispose();
    }
}
