/*
 * Builds the umbrella decision network and checks that it is accepted as no-forgetting, that its
 * tables are stored reordered, and that its text form lists variables, tables and parents. A
 * second test feeds one network a series of bad inputs in turn. Each later check depends on the
 * earlier refusals having left nothing behind.
 */
package SelbeRex.ve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SelbeRex.bayes.BayesGraph;

import org.junit.jupiter.api.Test;

class NetworkTest {

  @Test
  void buildsChecksAndPrintsTheUmbrellaNetwork() throws Exception {
    Umbrella u = Umbrella.constructed();
    assertTrue(u.network.isNoForgetting());
    assertTrue(u.network.isDecisionNetwork());
    // the tables are reordered to ascending variables
    FactorDistribution forecast = (FactorDistribution)u.network.variableProperties(u.forecast).getFactor();
    assertEquals(u.weather, forecast.getVariable(0));
    // With Weather first, the rain row reads 0.15, 0.25, 0.6 and the norain row 0.7, 0.2, 0.1,
    // each summing to 1.
    assertArrayEquals(new double[]{0.15, 0.25, 0.6, 0.7, 0.2, 0.1}, Umbrella.values(forecast), 1e-12);
    // Weather comes before Umbrella: rain take 70, rain leave 0, norain take 20, norain leave 100.
    assertArrayEquals(new double[]{70, 0, 20, 100}, Umbrella.values(u.network.getUtility()), 1e-12);
    String text = u.network.toString(false, false);
    // Table entries print parent values before the child's value, as in "rain, sunny: 0.15".
    for (String expected : new String[]{"Decision Network", "Weather {rain, norain}",
        "Forecast {sunny, cloudy, rainy}", "Umbrella {take, leave}", "Factor P(Weather):",
        "Factor P(Forecast|Weather):", "Factor U(Weather,Umbrella):", "rain, sunny: 0.15",
        "norain, leave: 100.0", "parents(Forecast) = {Weather}", "parents(Umbrella) = {Forecast}",
        "parents(UTILITY) = {Weather, Umbrella}"})
      assertTrue(text.contains(expected), expected);
  }

  @Test
  void refusesWhatBreaksTheNetwork() throws Exception {
    Umbrella u = new Umbrella();
    BayesGraph network = u.network;
    VariableNature cloud = new VariableNature("Cloud", new Domain("yes", "no"));
    // Cloud is added without a table. The bad table that follows fails on its norain row, 0.5 +
    // 0.6 = 1.1, and the later missing-table message shows it was not stored.
    network.addVariable(cloud, null);
    // a table whose rows don't sum to 1
    assertThrows(IllegalArgumentException.class, () -> network.addFactor(
      new FactorDistribution(cloud, new Variable[]{u.weather, cloud}, new double[]{0.5, 0.5, 0.5, 0.6}), null));
    // a second variable of the same name
    assertThrows(IllegalArgumentException.class,
      () -> network.addVariable(new VariableNature("Weather", new Domain("a")), null));
    // a parent that closes a directed cycle: Forecast depends on Weather
    assertThrows(IllegalArgumentException.class, () -> network.addFactor(
      new FactorDistribution(u.weather, new Variable[]{u.forecast, u.weather}, new double[]{.5, .5, .5, .5, .5, .5}), null));
    // a chance variable without a table
    assertEquals("Probability distribution not specified for the random variable (Cloud).",
      assertThrows(Exception.class, () -> network.finishConstruction(true)).getMessage());
    // Once Cloud has a valid table, construction fails next on the missing utility.
    network.addFactor(new FactorDistribution(cloud, new Variable[]{cloud}, new double[]{0.4, 0.6}), null);
    // a decision network without a utility
    assertEquals("Utility is not specified for the decision network.",
      assertThrows(Exception.class, () -> network.finishConstruction(true)).getMessage());
    // two decisions that break no-forgetting: the second neither sees the first nor its parents
    VariableDecision coat = new VariableDecision("Coat", new Domain("on", "off"));
    network.addVariable(coat, null);
    network.addParents(coat, new Variable[]{cloud}, null);
    // The utility is added last, so the final check reaches the no-forgetting test instead of
    // stopping at the missing utility.
    network.addUtility(u.utility, null);
    assertEquals("Decision network is not a proper no-forgetting decision network.",
      assertThrows(Exception.class, () -> network.finishConstruction(true)).getMessage());
  }
}
