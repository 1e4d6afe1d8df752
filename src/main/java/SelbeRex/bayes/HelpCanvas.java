/*
 * Paints a fixed legend showing the outline shape and colour used for each kind of node, grouped
 * under three headings. paintComponent works down the panel from a fixed start, drawing a sample
 * shape at x and its caption 50 pixels to the right. Each of the three draw helpers outlines a
 * shape centred on the given point with a border three pixels thick.
 */
package SelbeRex.bayes;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

class HelpCanvas extends JPanel {

    // Constructor
    public HelpCanvas() {
        setBackground(Color.white);
    }

    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // Entries are 30 pixels apart and section headings get an extra 30, so the last caption's
        // baseline falls at y 375.
        int x = 35;
        int y = 15;
        int w = 30;
        int h = 15;

        // draw the various nodes

        graphics.setColor(Color.black);
        graphics.drawString("Shape and Colour Code for the Nodes", x, y);

        y += 30;
        graphics.setColor(Color.orange);
        drawDecisionNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString("Decision Node (Rectangle)", x + 50, y);

        y += 30;
        graphics.setColor(Color.blue);
        drawRegularNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString("Regular Node (Oval)", x + 50, y);

        y += 30;
        graphics.setColor(Color.red);
        drawValueNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString("Value Node (Diamond)", x + 50, y);

        y += 60;
        graphics.setColor(Color.black);
        graphics.drawString("In Verbose Query Mode:", x, y);

        y += 30;
        graphics.setColor(Color.green);
        drawRegularNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString("Node Being Queried (Green, Bold)", x + 50, y);

        y += 30;
        graphics.setColor(Color.lightGray);
        drawRegularNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString(
                "Eliminated/Irrelevent Node (Gray)",
                x + 50,
                y);

        y += 60;
        graphics.setColor(Color.black);
        graphics.drawString("In Independence Quiz:", x, y);

        y += 30;
        graphics.setColor(Color.red);
        drawRegularNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString(
                "1st Node in Conditional Independence Question (Red, Bold)",
                x + 50,
                y);

        y += 30;
        graphics.setColor(Color.magenta);
        drawRegularNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString(
                "2nd Node in Conditional Independence Question (Magenta, Bold)",
                x + 50,
                y);

        y += 30;
        graphics.setColor(Color.blue);
        drawRegularNode(graphics, x, y, w, h);
        graphics.setColor(Color.black);
        graphics.drawString(
                "All other Nodes in Conditional Independence Question (Blue, Bold)",
                x + 50,
                y);
    }

    public void drawDecisionNode(
            Graphics graphics,
            int x,
            int y,
            int w,
            int h) {
        graphics.setColor(Color.black);

        // Three nested rectangles centred on (x, y), each one pixel larger on every side, form the
        // thick border.
        graphics.drawRect(x - w / 2, y - h / 2, w, h);
        graphics.drawRect(x - w / 2 - 1, y - h / 2 - 1, w + 2, h + 2);
        graphics.drawRect(x - w / 2 - 2, y - h / 2 - 2, w + 4, h + 4);
    }

    public void drawRegularNode(
            Graphics graphics,
            int x,
            int y,
            int w,
            int h) {
        // The compound assignment scales by 1.3 and truncates back to int, so w 30 becomes 39 and
        // h 15 becomes 19. Ovals therefore come out larger than rectangles drawn from the same
        // arguments.
        h *= 1.3;
        w *= 1.3;

        graphics.drawOval(x - w / 2, y - h / 2, w, h);
        graphics.drawOval(x - w / 2 - 1, y - h / 2 - 1, w + 2, h + 2);
        graphics.drawOval(x - w / 2 - 2, y - h / 2 - 2, w + 4, h + 4);
    }

    public void drawValueNode(
            Graphics graphics,
            int x,
            int y,
            int w,
            int h) {
        // Vertices go top, right, bottom and left, at w/1.5 and h/1.5 from the centre; with (35,
        // 105, 30, 15) they are (35,95), (55,105), (35,115) and (15,105).
        int[] xVals = new int[4];
        int[] yVals = new int[4];
        xVals[0] = x;
        xVals[1] = (int) (x + w / 1.5);
        xVals[2] = x;
        xVals[3] = (int) (x - w / 1.5);
        yVals[0] = (int) (y - h / 1.5);
        yVals[1] = y;
        yVals[2] = (int) (y + h / 1.5);
        yVals[3] = y;
        graphics.drawPolygon(xVals, yVals, 4);
        // give it a thicker border
        for (int i = 0; i < 4; i++) {
            // Each further copy shifts every vertex one pixel right and down, so the border
            // thickens towards the lower right rather than evenly around the centre.
            xVals[i]++;
            yVals[i]++;
        }
        graphics.drawPolygon(xVals, yVals, 4);
        for (int i = 0; i < 4; i++) {
            xVals[i]++;
            yVals[i]++;
        }
        graphics.drawPolygon(xVals, yVals, 4);
    }
}
