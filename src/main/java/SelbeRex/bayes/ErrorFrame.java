package SelbeRex.bayes;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * ErrorFrame.java
 * This class simply creates a JFrame containing a String passedd into the
 * constructor
 *
 */
class ErrorFrame extends JFrame implements ActionListener {
    /* ok button */
    private JButton okButton;

    /* label */
    private JLabel label;

    /**
     * the constructor creates a new frame with a string containing
     * text
     * @param message   the String to be displayed
     */
    public ErrorFrame(String message) {
        super("ERROR");
        // pack and centerWindow below replace both the size and the position given here.
        setBounds(200, 200, 500, 100);
        getContentPane().setLayout(new FlowLayout(FlowLayout.LEFT));

        label = new JLabel(message);
        label.setFont(new Font("SansSerif", Font.BOLD, 14));

        okButton = new JButton("OK");
        okButton.addActionListener(this);

        getContentPane().add(label);
        getContentPane().add(okButton);
        // pack comes first so that centerWindow reads the packed size.
        pack();
        centerWindow();
        show();
    }

    /**
     * If the OK button is clicked, close the window
     */
    public void actionPerformed(ActionEvent e) {
        // The event source is checked, not the command string, so only this button closes the
        // frame.
        if (e.getSource() == okButton) {
            hide();
            dispose();
        }
    }

    /**
     * This function centers the window on the screen
     */
    public void centerWindow() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();

        Point centerPosition =
                new Point(screenSize.width / 2, screenSize.height / 2);

        Dimension windowSize = getSize();

        int widthOffset = windowSize.width / 2;

        int heightOffset = windowSize.height / 2;

        setLocation(
                centerPosition.x - widthOffset,
                centerPosition.y - heightOffset);
    }
}
