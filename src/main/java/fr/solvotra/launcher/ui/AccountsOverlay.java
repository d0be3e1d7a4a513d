/*
 * A modal list of up to eight of the frame's accounts plus an "add account" button, with the card
 * height computed from the same count. Each row's head image is fetched on its own background
 * thread, handed to the event thread, stored in heads and followed by a repaint. Until a head
 * arrives, rows paint with a null image. Clicking a row selects or removes its account, refreshes
 * the frame and closes the overlay.
 */
package fr.solvotra.launcher.ui;

import fr.solvotra.launcher.Account;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Accounts. Click to switch, X to delete, and "Add an account" opens login. */
class AccountsOverlay extends Overlay
{
    private final LauncherFrame frame;
    /**
     * Keyed by account uuid; written only inside invokeLater and read in paintComponent, so all
     * access stays on the event thread.
     */
    private final Map<String, BufferedImage> heads = new HashMap<String, BufferedImage>();

    AccountsOverlay(final LauncherFrame frame)
    {
        // 150 plus 64 per shown row, e.g. three accounts give a height of 342.
        super("Comptes", 440, 150 + Math.min(8, frame.accounts.accounts.size()) * 64);
        this.frame = frame;

        // Rows start at y 66 and are 56 tall on a 64-pixel stride, leaving an 8-pixel gap.
        int y = 66;
        List<Account> list = frame.accounts.accounts;
        for(int i = 0; i < Math.min(8, list.size()); i++)
        {
            final Account a = list.get(i);
            // Only the first listed account is drawn as the active one.
            Row row = new Row(a, i == 0);
            row.setBounds(24, y, cw - 48, 56);
            card.add(row);
            y += 64;

            /* Load the head in the background */
            new Thread(new Runnable()
            {
                public void run()
                {
                    // loadHead runs off the event thread; accounts beyond the eighth get no row
                    // and no thread.
                    final BufferedImage img = frame.loadHead(a);
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            heads.put(a.uuid, img);
                            card.repaint();
                        }
                    });
                }
            }).start();
        }

        Btn add = new Btn("+  Ajouter un compte Microsoft", Btn.Style.GHOST, new Runnable()
        {
            public void run()
            {
                // The overlay closes first, then the login overlay opens on the frame's root.
                close();
                new LoginOverlay(frame).open(frame.root());
            }
        });
        // Placed 6 pixels below the last row, e.g. with three rows y is 258 and the button spans
        // 264 to 308 inside a 342-high card.
        add.setBounds(24, y + 6, cw - 48, 44);
        card.add(add);

    }

    private class Row extends JComponent
    {
        private final Account account;
        private final boolean active;
        /**
         * over marks a hovered row; overX marks the pointer in the delete zone.
         */
        private boolean over, overX;

        Row(final Account account, boolean active)
        {
            this.account = account;
            this.active = active;
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            MouseAdapter m = new MouseAdapter()
            {
                public void mouseEntered(MouseEvent e) { over = true; repaint(); }
                public void mouseExited(MouseEvent e) { over = false; overX = false; repaint(); }
                public void mouseMoved(MouseEvent e)
                {
                    // The right-most 44 pixels are the delete zone, matching the ✕ drawn 24 pixels
                    // from the right edge.
                    boolean ox = e.getX() > getWidth() - 44;
                    if(ox != overX) { overX = ox; repaint(); }
                }
                public void mouseClicked(MouseEvent e)
                {
                    // The same 44-pixel test as the hover, so a click on the ✕ deletes and a click
                    // elsewhere selects.
                    if(e.getX() > getWidth() - 44) frame.accounts.remove(account);
                    else frame.accounts.select(account);
                    frame.refreshAccount();
                    // Skipped when no active account remains, e.g. after deleting the only one.
                    if(frame.accounts.active() != null)
                        frame.accountChanged();
                    close();
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
        }

        protected void paintComponent(Graphics g)
        {
            // Paints on a copy that is disposed at the end, so rendering hints do not leak into
            // the caller's Graphics.
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            int w = getWidth(), h = getHeight();

            // Background alpha is 26 for the active row, 18 when hovered and 8 otherwise.
            g2.setColor(new Color(255, 255, 255, active ? 26 : over ? 18 : 8));
            g2.fillRoundRect(0, 0, w, h, 14, 14);
            if(active)
            {
                g2.setColor(Theme.alpha(Theme.GOLD, 0.6));
                g2.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
            }

            LauncherFrame.drawHead(g2, heads.get(account.uuid), 12, 10, 36);

            g2.setFont(Theme.semibold(15f));
            Theme.text(g2, account.name, 60, 26, Theme.TEXT);
            g2.setFont(Theme.regular(12f));
            g2.setColor(active ? Theme.GOLD : Theme.TEXT_FAINT);
            g2.drawString(active ? "Compte actif" : "Cliquer pour utiliser ce compte", 60, 43);

            Btn.vector(g2, "✕", w - 24, h / 2, overX ? Theme.RED : Theme.TEXT_FAINT);
            g2.dispose();
        }
    }
}
