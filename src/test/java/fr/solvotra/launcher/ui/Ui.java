/*
 * Helpers for Swing UI tests, built around edt, which runs a task on the event dispatch thread and
 * rethrows its exception on the test thread. waitFor polls a condition through edt every 50 ms for
 * up to 20 seconds. open and startMain produce a showing LauncherFrame, startMain by running Main
 * with user.home pointed at a test folder. field reads private state by reflection, click and
 * clickAt replay a mouse gesture as dispatched events, and parts, button and top search the
 * component tree and the modal layer.
 */
package fr.solvotra.launcher.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import fr.solvotra.launcher.Main;

/** Aides des tests d'interface : tout ce qui touche Swing passe par l'EDT. */
final class Ui {
    private Ui() {}

    /**
     * Must not be called from the event dispatch thread itself, where invokeAndWait throws an
     * Error.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> out = new AtomicReference<T>();
        AtomicReference<Exception> err = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            // Checked exceptions and runtime exceptions are caught here so the caller gets the
            // original exception, not an InvocationTargetException; an Error still comes back
            // wrapped by invokeAndWait.
            try { out.set(c.call()); } catch (Exception e) { err.set(e); }
        });
        if (err.get() != null) throw err.get();
        return out.get();
    }

    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is always checked at least once, and the deadline is checked only after a
        // failed check.
        while (!edt(() -> cond.getAsBoolean())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("toujours pas : " + what);
            Thread.sleep(50);
        }
    }

    static LauncherFrame open(File dir) throws Exception {
        return edt(() -> { LauncherFrame f = new LauncherFrame(dir); f.setVisible(true); return f; });
    }

    /** Main comme au lancement du jar, le dossier personnel pointé sur home. */
    static LauncherFrame startMain(File home) throws Exception {
        String before = System.getProperty("user.home");
        PrintStream err = System.err;
        System.setProperty("user.home", home.getPath());
        try {
            Main.main(new String[0]);
            waitFor("fenêtre", () -> find(home) != null);
        } finally {
            System.setProperty("user.home", before);
            // System.err is restored too, so a stream replaced during the launch does not outlive
            // the call.
            System.setErr(err);
        }
        // This second lookup runs on the test thread, outside edt.
        return find(home);
    }

    private static LauncherFrame find(File home) {
        // Only showing frames whose folder path starts with home's path match, so frames from
        // other tests with other homes are skipped.
        for (Frame f : Frame.getFrames())
            if (f instanceof LauncherFrame && f.isShowing() && ((LauncherFrame) f).dir.getPath().startsWith(home.getPath()))
                return (LauncherFrame) f;
        return null;
    }

    static Object field(Object o, String name) {
        try {
            // The walk starts at the runtime class and climbs the superclasses, so inherited
            // private fields are found; where a subclass shadows a name, its own field wins.
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) { f.setAccessible(true); return f.get(o); }
                }
            }
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        // An unknown field name gives IllegalArgumentException carrying that name.
        throw new IllegalArgumentException(name);
    }

    /** Le bloc Jouer : état, texte. */
    static String state(LauncherFrame f) { return String.valueOf(field(f, "state")); }
    /**
     * Reads the text field of the object held in the play field.
     */
    static String playText(LauncherFrame f) { return (String) field(field(f, "play"), "text"); }

    static void waitReady(LauncherFrame f) throws Exception {
        waitFor("READY", () -> state(f).equals("READY"));
    }

    /** Survol, appui, relâchement et clic, comme la souris, en coordonnées du composant. */
    static void click(Component c, int x, int y) throws Exception {
        edt(() -> {
            long t = System.currentTimeMillis();
            // All four events share one timestamp, button 1, click count 1 and no modifiers, and
            // are dispatched synchronously in this order; no MOUSE_EXITED follows.
            for (int id : new int[]{MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
                c.dispatchEvent(new MouseEvent(c, id, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Clic à un point de la fenêtre, sur le composant le plus profond qui s'y trouve. */
    static void clickAt(LauncherFrame f, int x, int y) throws Exception {
        // x and y are in the coordinates of f.root(); the point is then converted into the found
        // component's own coordinates.
        Component c = edt(() -> SwingUtilities.getDeepestComponentAt(f.root(), x, y));
        java.awt.Point p = edt(() -> SwingUtilities.convertPoint(f.root(), x, y, c));
        click(c, p.x, p.y);
    }

    static Overlay overlay(LauncherFrame f) throws Exception {
        return edt(() -> top(f));
    }

    /** La feuille ouverte au-dessus de la fenêtre, ou null (sur l'EDT). */
    static Overlay top(LauncherFrame f) {
        Component[] c = f.root().getComponentsInLayer(JLayeredPane.MODAL_LAYER);
        // Only the first component of the modal layer is returned, and anything there that is not
        // an Overlay throws ClassCastException.
        return c.length == 0 ? null : (Overlay) c[0];
    }

    static <T> List<T> parts(Container root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        // Depth-first, in pre-order: a matching container comes before its matching children, and
        // root itself is never included.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container) out.addAll(parts((Container) c, type));
        }
        return out;
    }

    static Btn button(Container root, String text) {
        // The first button in parts order whose text equals the given one, with null matching a
        // null text; none found throws IllegalArgumentException.
        for (Btn b : parts(root, Btn.class)) if (java.util.Objects.equals(text, b.getText())) return b;
        throw new IllegalArgumentException(text);
    }
}
