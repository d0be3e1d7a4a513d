/*
 * Runs LauncherUI.main twice. With --shot and a path it must write an 1100×660 PNG whose pixel at
 * (60, 30) is not fully transparent. With no argument it must show a frame titled "Solvotra
 * Launcher" whose content pane has that same size.
 */
package fr.solvotra.launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherUITest {
    @TempDir File tmp;

    @Test void shotWritesPngAndNoArgumentOpensWindow() throws Exception {
        File out = new File(tmp, "out.png");
        LauncherUI.main(new String[]{"--shot", out.getPath()});
        BufferedImage img = ImageIO.read(out);
        assertEquals(1100, img.getWidth());
        assertEquals(660, img.getHeight());
        // Shifting by 24 keeps only the alpha byte of the ARGB value, so zero would mean nothing
        // was painted at that point.
        assertNotEquals(0, img.getRGB(60, 30) >>> 24, "écran peint");

        LauncherUI.main(new String[0]);
        JFrame window = null;
        // The window appears on another thread, so this polls every 50 ms for up to 10 s and stops
        // as soon as a matching showing frame is found.
        for (long end = System.currentTimeMillis() + 10000; window == null && System.currentTimeMillis() < end; Thread.sleep(50))
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && "Solvotra Launcher".equals(f.getTitle())) window = (JFrame) f;
        assertNotNull(window);
        assertEquals(1100, window.getContentPane().getWidth());
        assertEquals(660, window.getContentPane().getHeight());
        final JFrame w = window;
        // Fermé sans EXIT_ON_CLOSE, qui arrêterait la JVM des tests.
        SwingUtilities.invokeAndWait(w::dispose);
    }
}
