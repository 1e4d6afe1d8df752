/*
 * Builds an ErrorFrame on the Swing event thread and checks that the constructor alone shows it,
 * titled ERROR. The message label and an OK button must be among the content pane's direct
 * children, and clicking OK must dispose the frame.
 */
package SelbeRex.bayes;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import javax.swing.*;
import org.junit.jupiter.api.Test;

class ErrorFrameTest {
    @Test
    void showsMessageAndOkDisposes() throws Exception {
        // A one-element array lets the lambda hand the frame back to the test thread.
        ErrorFrame[] f = new ErrorFrame[1];
        SwingUtilities.invokeAndWait(() -> f[0] = new ErrorFrame("Something went wrong"));
        try {
            SwingUtilities.invokeAndWait(() -> {
                assertTrue(f[0].isShowing());
                assertEquals("ERROR", f[0].getTitle());
                JButton ok = null;
                boolean label = false;
                for (Component c : f[0].getContentPane().getComponents()) {
                    if (c instanceof JLabel l) label |= "Something went wrong".equals(l.getText());
                    if (c instanceof JButton b && "OK".equals(b.getText())) ok = b;
                }
                assertTrue(label);
                ok.doClick();
                assertFalse(f[0].isDisplayable());
            });
        } finally {
            SwingUtilities.invokeAndWait(f[0]::dispose);
        }
    }
}
