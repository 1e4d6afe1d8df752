/*
 * Paints a FactorLabelCanvas into an off-screen image and checks where label text lands. With
 * three labels across 300 pixels, text is expected from x=100 and from x=200, and none in the
 * first 100 columns.
 */
package SelbeRex.bayes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import javax.swing.*;
import org.junit.jupiter.api.Test;

class FactorLabelCanvasTest {
    /**
     * Reports whether any pixel in columns [x0, x1) of the top 20 rows has a blue component of at
     * least 128, that is, something brighter than the black background.
     */
    static boolean lit(BufferedImage img, int x0, int x1) {
        for (int x = x0; x < x1; x++)
            for (int y = 0; y < 20; y++)
                if ((img.getRGB(x, y) & 0xFF) >= 128) return true;
        return false;
    }

    @Test
    void labelsStartOneSlotIn() throws Exception {
        BufferedImage img = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            FactorLabelCanvas c = new FactorLabelCanvas(new JPanel());
            // at the top of its parent, on its own black background
            c.setBounds(0, 0, 300, 40);
            c.setNumberOfLabels(3);
            c.setStrings(new String[] {"WW", "WW", "WW"});
            Graphics g = img.getGraphics();
            c.paint(g);
            g.dispose();
        });
        assertTrue(lit(img, 100, 120), "label 1 right of x=100");
        assertTrue(lit(img, 200, 220), "label 2 right of x=200");
        assertFalse(lit(img, 0, 100), "nothing left of x=100");
    }
}
