/*
 * Opens a window titled Help that holds the node legend canvas in a scroll pane, with an OK button
 * below. It is sized to 500 by 500 and centred over the parent frame. Both the OK button and the
 * window's close control hide and dispose it; the other window callbacks do nothing.
 */
package SelbeRex.bayes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class HelpDialog
        extends JFrame
        implements ActionListener, WindowListener {

    private JFrame parent;
    private JButton buttonOk;
    private HelpCanvas canvas;
    private JScrollPane scrollPane;

    // Constructor
    public HelpDialog(JFrame parent) {
        super("Help");
        this.parent = parent;
        this.addWindowListener(this); // allow the window to be closed

        getContentPane().setLayout(new BorderLayout());

        canvas = new HelpCanvas(); // creates the canvas to draw messages on
        canvas.setBackground(Color.white);
        canvas.setSize(600, 600);
        scrollPane =
                new JScrollPane(
                        canvas,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setSize(400, 400);
        getContentPane().add("Center", scrollPane);

        JPanel p = new JPanel();
        buttonOk = new JButton("OK");
        buttonOk.addActionListener(this);
        p.add(buttonOk);
        getContentPane().add("South", p);

        canvas.repaint();
        pack();
        // The size is fixed after pack, so the centring that follows works from 500 by 500.
        this.setSize(500, 500);
        centerWindow();
        validate();
        show();

    }

    private void centerWindow() {
        // Reads the parent's position on screen, so the parent must be showing when this frame is
        // built. For example, a parent at (100, 100) sized 800x600 puts this window at (250, 150).
        int midX = parent.getLocationOnScreen().x + parent.getSize().width / 2;
        int midY = parent.getLocationOnScreen().y + parent.getSize().height / 2;
        this.setLocation(
                midX - this.getSize().width / 2,
                midY - this.getSize().height / 2);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand() == "OK") {
            this.setVisible(false);
            this.dispose();
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Disposes as well as hides, freeing the window's native resources when the close control is
     * used.
     */
    public void windowClosing(WindowEvent e) {
        this.setVisible(false);
        this.dispose();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }
}
