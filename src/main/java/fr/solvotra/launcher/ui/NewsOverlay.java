/*
 * Shows a scrollable list of news entries from the frame's remote config, with close and
 * project-link buttons below. The constructor builds an Items component whose preferred height is
 * measured up front, wraps it in a styled scroll pane and sizes the pane to the card. Items
 * measures and paints each entry with the same height rule so the scroll extent matches what is
 * drawn, and iconFor picks an image from each entry's tag.
 */
package fr.solvotra.launcher.ui;

import fr.solvotra.launcher.RemoteConfig;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

// ------------------------------------------------------------------ nouveautés
// Les news viennent du remote config.
class NewsOverlay extends Overlay {
    NewsOverlay(LauncherFrame frame) {
        super("Nouveautés", 680, 560);

        // Without a remote config the list is empty and Items paints a placeholder line instead.
        List<RemoteConfig.News> items = frame.remote != null ? frame.remote.news() : new ArrayList<RemoteConfig.News>();
        // Entries are drawn 12 px narrower than the scroll pane (cw - 56 against cw - 44).
        Items list = new Items(items, cw - 56);
        JScrollPane scroll = new JScrollPane(list);
        Widgets.style(scroll);
        scroll.setBounds(28, 66, cw - 44, ch - 140);
        card.add(scroll);

        Btn close = new Btn("Fermer", Btn.Style.PRIMARY, new Runnable() { @Override public void run() { close(); }});
        // Right-aligned with a 28 px margin: x = cw - 168, which is 512 in the 680 px card.
        close.setBounds(cw - 28 - 140, ch - 62, 140, 42);
        card.add(close);

        Btn github = new Btn("Voir le projet sur GitHub", Btn.Style.LINK,
                new Runnable() { @Override public void run() { LauncherFrame.open("https://github.com/example-dev/solvotra"); }});
        github.setBounds(20, ch - 62, 220, 42);
        card.add(github);
    }

    /** Le pictogramme d'une nouveauté selon son tag. */
    static String iconFor(String tag) {
        if (tag == null) return "it_guide_book.png";
        if (tag.equals("farm")) return "it_golden_wheat.png";
        if (tag.equals("mine")) return "it_ascendant_pickaxe_t5.png";
        if (tag.equals("outil")) return "it_hammer_endium.png";
        if (tag.equals("monde")) return "it_seed_void_berry.png";
        if (tag.equals("quete")) return "it_crystal_carrot.png";
        return "it_guide_book.png";
    }

    private static class Items extends JComponent {
        private final List<RemoteConfig.News> items;
        private final int width;

        Items(List<RemoteConfig.News> items, int width) {
            this.items = items;
            this.width = width;
            // The preferred height is fixed once at construction from the list as given, and the
            // scroll pane uses it as its extent.
            setPreferredSize(new Dimension(width, measure()));
        }

        private int measure() {
            // A 1×1 offscreen image supplies a Graphics2D with font metrics before the component
            // is shown.
            Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            int h = 0;
            for (RemoteConfig.News n : items) h += height(g, n) + 12;
            g.dispose();
            // At least 60 px so the empty-list placeholder, drawn at y 30, still fits.
            return Math.max(60, h);
        }

        private int height(Graphics2D g, RemoteConfig.News n) {
            g.setFont(Theme.regular(13.5f));
            // Must use the same font and wrap width as paintComponent or entries would overlap or
            // leave gaps; example: 3 wrapped lines give 64 + 60 = 124 px.
            int lines = (n.text == null) ? 0 : Theme.wrap(n.text, g.getFontMetrics(), width - 100).size();
            return 64 + lines * 20;
        }

        @Override protected void paintComponent(Graphics rawG) {
            Graphics2D g = Theme.smooth((Graphics2D) rawG.create());
            int y = 0;
            if (items.isEmpty()) {
                g.setFont(Theme.regular(14f));
                g.setColor(Theme.TEXT_DIM);
                g.drawString("Les nouveautés du mod s'afficheront ici à chaque mise à jour.", 0, 30);
            }
            for (RemoteConfig.News n : items) {
                int h = height(g, n);
                g.setColor(new Color(255, 255, 255, 10));
                g.fillRoundRect(0, y, width - 8, h, 16, 16);
                g.setColor(new Color(255, 255, 255, 24));
                g.drawRoundRect(0, y, width - 9, h - 1, 16, 16);
                g.setColor(Theme.alpha(Theme.GOLD, 0.12));
                g.fillRoundRect(16, y + 16, 48, 48, 12, 12);
                // Nearest-neighbour scaling keeps small pixel icons sharp when drawn at 32 px.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.drawImage(Theme.image(iconFor(n.tag)), 24, y + 24, 32, 32, null);

                g.setFont(Theme.medium(12f));
                g.setColor(Theme.GOLD);
                g.drawString(n.date == null ? "" : n.date, 80, y + 30);

                g.setFont(Theme.semibold(16f));
                Theme.text(g, n.title, 80, y + 52, Theme.TEXT);

                if (n.text != null) {
                    g.setFont(Theme.regular(13.5f));
                    g.setColor(Theme.TEXT_DIM);
                    int ty = y + 76;
                    for (String ln : Theme.wrap(n.text, g.getFontMetrics(), width - 100)) {
                        g.drawString(ln, 80, ty);
                        ty += 20;
                    }
                }
                // Same 12 px gap as measure, so painting stays in step with the preferred height.
                y += h + 12;
            }
            g.dispose();
        }
    }
}
