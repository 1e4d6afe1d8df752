/*
 * Runs DerivationFrame on the Swing event thread for factors made in different ways. The frame
 * always has a heading in the north and an OK button in the south that disposes it. The centre
 * panel's layout depends on how the factor was made. Each case passes its own centre check to one
 * shared routine.
 */
package SelbeRex.bayes;

import static org.junit.jupiter.api.Assertions.*;

import SelbeRex.ve.*;
import java.awt.*;
import java.util.*;
import java.util.List;
import javax.swing.*;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class DerivationFrameTest {
    /**
     * Builds a Vector from its arguments. Nesting calls gives the vector of vectors used for the
     * normalised factor's three stages.
     */
    static Vector<Object> v(Object... o) { return new Vector<>(Arrays.asList(o)); }

    /**
     * Collects label texts depth first, in component order. A JLabel is itself a Container, so the
     * else keeps its children from being searched.
     */
    static List<String> texts(Container c) {
        List<String> r = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (x instanceof JLabel l) r.add(l.getText());
            else if (x instanceof Container k) r.addAll(texts(k));
        }
        return r;
    }

    /** Opens the frame, checks its heading, runs the centre check, then closes it with OK. */
    static void check(Factor f, Vector<?> s, Vector<?> n, java.util.function.Consumer<JPanel> centre) {
        // The frame is built on the event thread that the test's invokeAndWait provides. The
        // finally disposes it even when an assertion fails partway through.
        DerivationFrame d = new DerivationFrame(f, "obs", s, n, 12);
        try {
            Container cp = d.getContentPane();
            BorderLayout bl = (BorderLayout) cp.getLayout();
            assertEquals("f" + f.facNum + f.getName() + " was derived: ",
                    texts((Container) bl.getLayoutComponent(BorderLayout.NORTH)).get(0));
            centre.accept((JPanel) bl.getLayoutComponent(BorderLayout.CENTER));
            JButton ok = (JButton) ((Container) bl.getLayoutComponent(BorderLayout.SOUTH)).getComponent(0);
            assertEquals("OK", ok.getText());
            ok.doClick();
            assertFalse(d.isDisplayable());
        } finally {
            d.dispose();
        }
    }

    /**
     * Returns the GridBag row of the first direct child label with exactly this text, so a
     * repeated text resolves to its first occurrence. Labels inside nested panels are not
     * searched.
     */
    static int row(JPanel p, String text) {
        for (Component c : p.getComponents())
            if (c instanceof JLabel l && l.getText().equals(text))
                return ((GridBagLayout) p.getLayout()).getConstraints(c).gridy;
        throw new AssertionError("no label " + text);
    }

    @Test
    void centrePanelFollowsHowCreated() throws Exception {
        Variable weather = new VariableNature("Weather", new Domain("rain", "norain"));
        Variable forecast = new VariableNature("Forecast", new Domain("sunny", "cloudy", "rainy"));
        FactorDistribution pw = new FactorDistribution(weather, new Variable[] {weather}, new double[] {0.3, 0.7});
        FactorDistribution pf = new FactorDistribution(forecast, new Variable[] {weather, forecast},
                new double[] {0.15, 0.25, 0.6, 0.7, 0.2, 0.1});
        Factor product = new FactorTimes(pw, pf);
        Factor summed = FactorSumOut.create(product, new Variable[] {weather}, false);
        Factor projected = FactorObserved.projectObservation(product, new Variable[] {forecast}, new int[] {2}, false);
        Factor normalised = new FactorDivide(projected,
                FactorSumOut.create(projected, new Variable[] {weather}, false), false);
        assertEquals("(Weather)", pw.getName());

        SwingUtilities.invokeAndWait(() -> {
            // A plain distribution has no derivation to show, so the centre slot is expected to be
            // empty.
            check(pw, v(), v(), Assertions::assertNull);
            // For the summed factor, f1 sits on row 0, the operator and f2 on row 1, and the
            // values below them.
            check(summed, v("f1", "+", "f2"), v("0.1", "", "0.2"), p -> {
                assertEquals(0, row(p, "f1"));
                assertEquals(1, row(p, "+"));
                assertEquals(1, row(p, "f2"));
                assertTrue(row(p, "0.1") > 1);
            });
            check(normalised, v(v("f1", "f2"), v("sum"), v("norm")), v(v("0.1", "0.2"), v("0.3"), v("0.5")),
                    p -> assertTrue(texts(p).containsAll(List.of("Multiplying the remaining factors:",
                            "Summing probabilities over all domain values:",
                            "Normalising the resultant probabilities:"))));
            // Products and projections share one layout. With no value labels, the panel holds
            // just the three term labels, and their rows are asserted to add up to 0.
            for (Factor f : List.of(product, projected))
                check(f, v("f1", "x", "f2"), v(), p -> {
                    assertEquals(List.of("f1", "x", "f2"), texts(p));
                    assertEquals(0, row(p, "x") + row(p, "f1") + row(p, "f2"));
                });
        });
    }
}
