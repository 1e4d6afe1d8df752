/*
 * Opens a HelpDialog over a visible parent frame and checks its title, its size, its centring on
 * the parent, and that its HelpCanvas paints something. It also checks that both the OK button and
 * a window-closing event dispose it. Window sizes arrive asynchronously from the windowing system,
 * so the test waits for them to settle before measuring. Every Swing step runs on the event
 * thread.
 */
package SelbeRex.bayes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.*;
import org.junit.jupiter.api.Test;

class HelpDialogTest {
    /**
     * Collects every descendant of the given type in depth-first order, and also searches inside
     * components that match.
     */
    static <T> List<T> find(Container c, Class<T> t) {
        List<T> r = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (t.isInstance(x)) r.add(t.cast(x));
            if (x instanceof Container k) r.addAll(find(k, t));
        }
        return r;
    }

    static void edt(Runnable r) throws Throwable {
        // invokeAndWait wraps anything thrown on the event thread. Rethrowing the cause lets
        // assertion failures report as themselves.
        try { SwingUtilities.invokeAndWait(r); } catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
    }

    /** Waits for the X server's answers to the window's requests to settle. */
    static void settle(Window w, Dimension size) throws Throwable {
        // Polls at most 100 times, 20 ms apart, so it gives up after about two seconds without
        // failing. The empty event-thread task lets queued resize events be handled before the
        // next look.
        for (int i = 0; i < 100 && !size.equals(w.getSize()); i++) {
            Toolkit.getDefaultToolkit().sync();
            Thread.sleep(20);
            edt(() -> { });
        }
    }

    @Test
    void centredLegendClosesOnOkAndOnWindowClosing() throws Throwable {
        JFrame parent = new JFrame();
        HelpDialog[] d = new HelpDialog[2];
        try {
            edt(() -> {
                parent.setBounds(100, 100, 300, 300);
                parent.setVisible(true);
            });
            settle(parent, new Dimension(300, 300));
            edt(() -> d[0] = new HelpDialog(parent));
            settle(d[0], new Dimension(500, 500));
            edt(() -> {
                assertTrue(d[0].isShowing());
                assertEquals("Help", d[0].getTitle());
                assertEquals(new Dimension(500, 500), d[0].getSize());
                Point p = parent.getLocationOnScreen(), q = d[0].getLocationOnScreen();
                // Centred means the two centres coincide: the parent's centre is 150 pixels in
                // from its corner, the 500-pixel dialog's is 250.
                assertEquals(new Point(p.x + 150, p.y + 150), new Point(q.x + 250, q.y + 250));

                HelpCanvas c = find(d[0].getContentPane(), HelpCanvas.class).get(0);
                c.setSize(500, 400);
                BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
                Graphics g = img.getGraphics();
                c.paint(g);
                g.dispose();
                int dark = 0;
                for (int x = 0; x < 500; x++)
                    for (int y = 0; y < 400; y++)
                        if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) dark++;
                assertTrue(dark > 100, "legend drew " + dark + " non-white pixels");

                JButton ok = find(d[0].getContentPane(), JButton.class).stream()
                        .filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow();
                ok.doClick();
                assertFalse(d[0].isDisplayable());

                d[1] = new HelpDialog(parent);
                d[1].dispatchEvent(new WindowEvent(d[1], WindowEvent.WINDOW_CLOSING));
                assertFalse(d[1].isDisplayable());
            });
        } finally {
            edt(() -> {
                for (HelpDialog h : d) if (h != null) h.dispose();
                parent.dispose();
            });
        }
    }
}
