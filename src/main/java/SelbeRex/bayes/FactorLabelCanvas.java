/*
 * Draws a row of label strings in white across a black panel, spaced evenly by the panel's current
 * width.
 */
package SelbeRex.bayes;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;

import javax.swing.JPanel;

public class FactorLabelCanvas extends JPanel {
    private double[] labelRanges;
    private String[] labelStrings;
    private Container parent;

    FactorLabelCanvas(Container parent) {
        this.parent = parent;
        setBackground(Color.BLACK);
    }

    /**
     * Must run before painting, because paintComponent sizes its loop by labelRanges; setStrings
     * must then supply at least n strings.
     */
    public void setNumberOfLabels(int n) {
        labelRanges = new double[n];
        labelStrings = new String[n];
    }

    public void setStrings(String[] s) {
        labelStrings = s;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        System.out.println(this.getSize());
        g.setColor(Color.WHITE);
        int width = this.getBounds().width;
        int singleLabelWidth = width / labelRanges.length;
        for (int i = 0; i < labelRanges.length; i++) {
            // Label i starts at width/n*(i+1); for example, width 300 and n 3 give x values 100,
            // 200 and 300.
            labelRanges[i] = singleLabelWidth * (i + 1);
            g.drawString(
                    labelStrings[i],
                    (int) labelRanges[i],
                    g.getFontMetrics().getAscent());
        }
    }
}
