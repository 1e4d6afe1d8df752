/*
 * Builds and shows a window explaining how one factor was derived, from a vector of derivation
 * strings and a vector of matching numeric strings. The constructor puts a heading with the factor
 * and the observation string at the top and an OK button at the bottom. It then picks a centre
 * layout from the value of factor.howCreated(). For codes other than 3, 8, 7 and 15 only the
 * heading and button appear. After packing, the frame centres and shows itself, and the OK button
 * hides and disposes it.
 */
package SelbeRex.bayes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import SelbeRex.ve.Factor;

public class DerivationFrame extends JFrame implements ActionListener {
    private Factor factor;
    private String observationString;
    protected BayesGraph graph;
    private JButton okButton;
    private int fontSize;

    /**
     * For code 3, stringDeriv and numDeriv are flat Vectors of Strings read by the same index, so
     * numDeriv must hold at least as many entries. For code 8, each is a Vector of three Vectors,
     * one per stage. For codes 7 and 15 only stringDeriv is read.
     */
    public DerivationFrame(
            Factor f,
            String obsString,
            Vector stringDeriv,
            Vector numDeriv,
            int fontSize) {
        super("Derivation");

        this.fontSize = fontSize;
        observationString = obsString;
        factor = f;

        JPanel okPanel = new JPanel();
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        okPanel.add(okButton);

        JPanel derivationPanel = new JPanel(new GridLayout(2, 1));
        // The heading is "f", the factor number, then its name; for example, factor 2 named X
        // gives "f2X was derived: ".
        JLabel l =
                new JLabel(
                        new StringBuffer("f")
                                .append(f.facNum)
                                .append(f.getName())
                                .append(" was derived: ")
                                .toString(),
                        JLabel.CENTER);
        l.setFont(new Font("SansSerif", Font.BOLD, fontSize));
        derivationPanel.add(l);
        l = new JLabel(observationString, JLabel.CENTER);
        l.setFont(new Font("SansSerif", Font.ITALIC, fontSize));
        derivationPanel.add(l);

        getContentPane().add(derivationPanel, "North");
        getContentPane().add(okPanel, "South");
        Font labelFont = new Font("SansSerif", Font.PLAIN, fontSize);
        // Each "+" token starts a new grid row and restarts the columns at 1, so every line after
        // the first is indented by one column.
        if (factor.howCreated() == 3) {
            JPanel p = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            p.setLayout(gbl);
            int pluses = 0;
            int xIncrement = 0;
            // With strings a, b, +, c the strings land at (row 0, col 0), (0, 1), (1, 1) and (1,
            // 2). The numbers go in the same columns at rows 5 and 6.
            for (int i = 0; i < stringDeriv.size(); i++) {
                String currString = (String) stringDeriv.elementAt(i);
                if (currString.equals("+")) {
                    pluses++;
                    xIncrement = 1;
                }
                GridBagConstraints con = new GridBagConstraints();
                con.gridy = 0 + pluses;
                con.gridx = xIncrement;
                JLabel l1 =
                        new JLabel((String) stringDeriv.elementAt(i), JLabel.CENTER);
                l1.setFont(labelFont);
                gbl.setConstraints(l1, con);
                p.add(l1);
                con = new GridBagConstraints();
                // Adding the vector size keeps every number row below the highest string row, even
                // if every token is a plus.
                con.gridy = 1 + pluses + stringDeriv.size();
                con.gridx = xIncrement;
                JLabel l2 =
                        new JLabel((String) numDeriv.elementAt(i), JLabel.CENTER);
                l2.setFont(labelFont);
                gbl.setConstraints(l2, con);
                p.add(l2);
                xIncrement++;
            }
            getContentPane().add(p, "Center");

        }
        else if (factor.howCreated() == 8) {
            JPanel multPanel = new JPanel();
            JPanel sumPanel = new JPanel();
            JPanel normPanel = new JPanel();
            JPanel p = new JPanel();
            // Six stacked rows, a blue heading followed by its panel, for the multiply, sum and
            // normalise stages, read from indices 0, 1 and 2.
            p.setLayout(new GridLayout(6, 1));
            JLabel l1 =
                    new JLabel("Multiplying the remaining factors:", JLabel.CENTER);
            l1.setForeground(Color.blue);
            l1.setFont(labelFont);
            p.add(l1);
            Vector stringDeriv1 = (Vector) stringDeriv.elementAt(0);
            Vector numDeriv1 = (Vector) numDeriv.elementAt(0);
            GridBagLayout gbl = new GridBagLayout();
            multPanel.setLayout(gbl);
            // In the multiply stage, string i sits above number i in a two-row grid, so numDeriv1
            // must be at least as long as stringDeriv1.
            for (int i = 0; i < stringDeriv1.size(); i++) {
                GridBagConstraints con = new GridBagConstraints();
                JLabel l2 = new JLabel((String) stringDeriv1.elementAt(i));
                l2.setFont(labelFont);
                con.gridy = 0;
                con.gridx = i;
                gbl.setConstraints(l2, con);
                multPanel.add(l2);

                con = new GridBagConstraints();
                l2 = new JLabel((String) numDeriv1.elementAt(i));
                l2.setFont(labelFont);
                con.gridy = 1;
                con.gridx = i;
                gbl.setConstraints(l2, con);
                multPanel.add(l2);
            }
            p.add(multPanel);
            l1 = new JLabel("Summing probabilities over all domain values:", JLabel.CENTER);
            l1.setFont(labelFont);
            l1.setForeground(Color.blue);
            p.add(l1);
            stringDeriv1 = (Vector) stringDeriv.elementAt(1);
            numDeriv1 = (Vector) numDeriv.elementAt(1);

            // The sum and normalise stages use the panel's default flow layout, so all strings and
            // then all numbers run in one line, and the two lists may differ in length.
            for (int i = 0; i < stringDeriv1.size(); i++) {
                JLabel l2 = new JLabel((String) stringDeriv1.elementAt(i));
                l2.setFont(labelFont);
                sumPanel.add(l2);
            }
            for (int i = 0; i < numDeriv1.size(); i++) {
                JLabel l2 = new JLabel((String) numDeriv1.elementAt(i));
                l2.setFont(labelFont);
                sumPanel.add(l2);
            }
            p.add(sumPanel);

            l1 = new JLabel("Normalising the resultant probabilities:", JLabel.CENTER);
            l1.setFont(labelFont);
            l1.setForeground(Color.blue);
            p.add(l1);
            stringDeriv1 = (Vector) stringDeriv.elementAt(2);
            numDeriv1 = (Vector) numDeriv.elementAt(2);

            for (int i = 0; i < stringDeriv1.size(); i++) {
                JLabel l2 = new JLabel((String) stringDeriv1.elementAt(i));
                l2.setFont(labelFont);
                normPanel.add(l2);
            }
            for (int i = 0; i < numDeriv1.size(); i++) {
                JLabel l2 = new JLabel((String) numDeriv1.elementAt(i));
                l2.setFont(labelFont);
                normPanel.add(l2);
            }

            p.add(normPanel);
            getContentPane().add(p, "Center");
        }
        else if (factor.howCreated() == 7
                || factor.howCreated() == 15) {
            // Lays out a single row of strings, one per column; numDeriv is not read here.
            JPanel p = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            p.setLayout(gbl);

            for (int i = 0; i < stringDeriv.size(); i++) {

                GridBagConstraints con = new GridBagConstraints();
                con.gridy = 0;
                con.gridx = i;
                JLabel l1 =
                        new JLabel((String) stringDeriv.elementAt(i), JLabel.CENTER);
                l1.setFont(labelFont);
                gbl.setConstraints(l1, con);
                p.add(l1);

            }
            getContentPane().add(p, "Center");

        }
        // pack comes before centerWindow because the centring reads getSize, which only holds the
        // final size after packing.
        pack();
        centerWindow();
        show();
    }

    public void actionPerformed(ActionEvent e) {
        String arg = e.getActionCommand();

        // A button's action command defaults to its text, so this matches the OK button.
        if (arg.equals("OK")) {
            hide();
            dispose();

        }
    }

    /**
     * Offsets the window by half its size from the screen centre; for example, a 400x300 window on
     * a 1920x1080 screen is placed at (760, 390).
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
