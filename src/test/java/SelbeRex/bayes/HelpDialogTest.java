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
    static <T> List<T> find(Container c, Class<T> t) {
        List<T> r = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (t.isInstance(x)) r.add(t.cast(x));
            if (x instanceof Container k) r.addAll(find(k, t));
        }
        return r;
    }

    static void edt(Runnable r) throws Throwable {
        try { SwingUtilities.invokeAndWait(r); } catch (java.lang.reflect.InvocationTargetException e) { throw e.getCause(); }
    }

    @Test
    void centredLegendClosesOnOkAndOnWindowClosing() throws Throwable {
        edt(() -> {
            JFrame parent = new JFrame();
            HelpDialog d = null, d2 = null;
            try {
                parent.setBounds(100, 100, 300, 300);
                parent.setVisible(true);
                d = new HelpDialog(parent);
                assertTrue(d.isShowing());
                assertEquals("Help", d.getTitle());
                assertEquals(new Dimension(500, 500), d.getSize());
                Point p = parent.getLocationOnScreen(), q = d.getLocationOnScreen();
                assertEquals(new Point(p.x + 150, p.y + 150), new Point(q.x + 250, q.y + 250));

                HelpCanvas c = find(d.getContentPane(), HelpCanvas.class).get(0);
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

                JButton ok = find(d.getContentPane(), JButton.class).stream()
                        .filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow();
                ok.doClick();
                assertFalse(d.isDisplayable());

                d2 = new HelpDialog(parent);
                d2.dispatchEvent(new WindowEvent(d2, WindowEvent.WINDOW_CLOSING));
                assertFalse(d2.isDisplayable());
            } finally {
                if (d != null) d.dispose();
                if (d2 != null) d2.dispose();
                parent.dispose();
            }
        });
    }
}
