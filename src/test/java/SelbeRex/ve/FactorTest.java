/*
 * Checks factor operations against the umbrella numbers worked by hand. It covers product, summing
 * out, projection on an observation, division and maximising a decision out of expected utility,
 * plus each howCreated code. It also checks that projection refuses a factor lacking the observed
 * variables.
 */
package SelbeRex.ve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FactorTest {
  private final Umbrella u = new Umbrella();

  @Test
  void operationsGiveTheNumbersWorkedByHand() {
    // P(Weather) times P(Forecast | Weather), over Weather and Forecast
    Factor joint = new FactorTimes(u.pWeather, u.pForecast);
    assertEquals(7, joint.howCreated());
    // Weather is the outer index: 0.3 × 0.15 = 0.045 for rain and sunny, up to 0.7 × 0.1 = 0.07
    // for norain and rainy.
    assertArrayEquals(new double[]{0.045, 0.075, 0.18, 0.49, 0.14, 0.07}, Umbrella.values(joint), 1e-12);
    // Weather summed out: P(Forecast)
    Factor pForecast = FactorSumOut.create(joint, new Variable[]{u.weather}, false);
    assertEquals(3, pForecast.howCreated());
    // Each entry adds the two Weather rows, for example sunny 0.045 + 0.49 = 0.535.
    assertArrayEquals(new double[]{0.535, 0.215, 0.25}, Umbrella.values(pForecast), 1e-12);
    // projected on Forecast = rainy, then again on Weather = norain
    Variable[] forecast = {u.forecast};
    FactorObserved rainy = FactorObserved.projectObservation(joint, forecast, new int[]{2}, false);
    assertEquals(15, rainy.howCreated());
    assertEquals("(Weather)", rainy.getName());
    assertArrayEquals(new double[]{0.18, 0.07}, Umbrella.values(rainy), 1e-12);
    FactorObserved twice = FactorObserved.projectObservation(rainy, new Variable[]{u.weather}, new int[]{1}, false);
    assertArrayEquals(new double[]{0.07}, Umbrella.values(twice), 1e-12);
    assertSame(joint, ((FactorObserved)twice.getOriginalFactor()).getOriginalFactor());
    // a factor divided by a scalar factor
    Factor divided = new FactorDivide(rainy, FactorSumOut.create(rainy, new Variable[]{u.weather}, false), false);
    assertEquals(8, divided.howCreated());
    // Rainy totals 0.18 + 0.07 = 0.25, so the shares are 0.18 / 0.25 = 0.72 and 0.07 / 0.25 =
    // 0.28.
    assertArrayEquals(new double[]{0.72, 0.28}, Umbrella.values(divided), 1e-12);
    // Umbrella maxed out of the expected utility over Forecast and Umbrella
    Factor expected = FactorSumOut.create(new FactorTimes(joint, u.utility), new Variable[]{u.weather}, false);
    FactorMax max = FactorMax.create(expected, u.umbrella, false);
    // For sunny, leave gives 0.49 × 100 = 49 against take's 0.045 × 70 + 0.49 × 20 = 12.95. For
    // cloudy, leave gives 14 against 8.05. For rainy, take gives 0.18 × 70 + 0.07 × 20 = 14
    // against 7.
    assertArrayEquals(new double[]{49, 14, 14}, Umbrella.values(max), 1e-12);
    FactorDecision decision = max.getDecisionFunction();
    assertEquals(u.umbrella, decision.getChild());
    // sunny leave, cloudy leave, rainy take
    assertArrayEquals(new double[]{0, 1, 0, 1, 1, 0}, Umbrella.values(decision), 0);
  }

  @Test
  void projectionOntoAFactorWithoutTheObservedVariablesIsRefused() {
    assertThrows(IllegalArgumentException.class, () -> FactorObserved.projectObservation(
      u.pWeather, new Variable[]{u.forecast, u.umbrella}, new int[]{0, 0}, false));
  }
}
