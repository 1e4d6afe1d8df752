/*
 * Runs PolicyStepByStep over the umbrella network and checks the optimal policy. Its expected
 * utility is 77, or 56 with Forecast observed rainy, for each heuristic but GIVEN. Other tests
 * step back, clone and reset to check that saved state is restored and that the no-forgetting
 * order is enforced without side effects. The rest cover bad inputs and their messages, a pruned
 * decision's simple policy, and the example program's printout.
 */
package SelbeRex.ve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SelbeRex.bayes.BayesGraph;
import SelbeRex.bayes.UmbrellaExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class PolicyTest {
  private static final Variable[] NONE = {};

  /**
   * Takes the first entry of the result's normalised factor, which these tests read as the
   * expected utility.
   */
  private static double expectedUtility(PolicyStepByStep policy) {
    return policy.getResult().getNormFactor().iterator().next();
  }

  @Test
  void computesTheOptimalPolicyWithEveryHeuristic() throws Exception {
    Umbrella u = Umbrella.constructed();
    for (Inference.Heuristics heuristic : Inference.Heuristics.values()) {
      // GIVEN is skipped because getProposedVariable refuses it, as the order test below shows.
      if (heuristic == Inference.Heuristics.GIVEN)
        continue;
      PolicyStepByStep policy = Umbrella.solve(new PolicyStepByStep(u.network, NONE, new int[0], Umbrella.CONFIG), heuristic);
      // 77 = 49 + 14 + 14: leave on sunny and cloudy, take on rainy.
      assertEquals(77, expectedUtility(policy), 1e-9, heuristic.name());
      List<FactorDecision> decisions = Umbrella.list(policy.getResult().getPolicy(true));
      assertEquals(1, decisions.size());
      assertEquals("(Forecast,Umbrella)", decisions.get(0).getName());
      assertArrayEquals(new double[]{0, 1, 0, 1, 1, 0}, Umbrella.values(decisions.get(0)), 0, heuristic.name());
    }
  }

  @Test
  void normalizesByTheProbabilityOfTheEvidence() throws Exception {
    Umbrella u = Umbrella.constructed();
    PolicyStepByStep policy = Umbrella.solve(new PolicyStepByStep(u.network, new Variable[]{u.forecast},
      new int[]{2}, Umbrella.CONFIG), Inference.Heuristics.MIN_FILL, u.forecast);
    // With rainy observed, taking yields 0.18 × 70 + 0.07 × 20 = 14. Divided by P(rainy) = 0.18 +
    // 0.07 = 0.25, that gives 56.
    assertEquals(56, expectedUtility(policy), 1e-9);
    assertEquals(0.25, policy.getResult().evidenceQueryResult.getFactor().iterator().next(), 1e-12);
  }

  @Test
  void backAndResetRestoreTheState() throws Exception {
    Umbrella u = Umbrella.constructed();
    PolicyStepByStep policy = new PolicyStepByStep(u.network, NONE, new int[0], Umbrella.CONFIG);
    EnumSet<InferenceStepByStep.Flags> initialFlags = policy.getInferenceFlags();
    policy.pruneIrrelevantVariables();
    policy.initializeHeuristics();
    policy.eliminate(policy.getProposedVariable(Inference.Heuristics.MIN_DEGREE));
    // This is the state after the first elimination, which back must restore once a second
    // elimination has been taken.
    EnumSet<InferenceStepByStep.Flags> flags = policy.getInferenceFlags();
    List<Factor> remaining = Umbrella.list(policy.getFactorsRemaining());
    List<Variable> order = Umbrella.list(policy.getPartialEliminationOrdering());
    policy.eliminate(policy.getProposedVariable(Inference.Heuristics.MIN_DEGREE));
    // The clone is taken after the second elimination, so its own back should land on the same
    // saved state.
    PolicyStepByStep copy = policy.clone();
    assertEquals(InferenceStepByStep.Operations.ELIMINATION, policy.back());
    assertEquals(flags, policy.getInferenceFlags());
    assertEquals(remaining, Umbrella.list(policy.getFactorsRemaining()));
    assertEquals(order, Umbrella.list(policy.getPartialEliminationOrdering()));
    while (policy.moreToEliminate())
      policy.eliminate(policy.getProposedVariable(Inference.Heuristics.MIN_DEGREE));
    if (policy.finalMultiplicationNeeded())
      policy.multiplyFinalFactors();
    assertEquals(77, expectedUtility(policy), 1e-9);
    // the copy's saved steps are its own, untouched by the steps taken above
    assertEquals(InferenceStepByStep.Operations.ELIMINATION, copy.back());
    assertEquals(flags, copy.getInferenceFlags());
    assertEquals(order, Umbrella.list(copy.getPartialEliminationOrdering()));
    policy.reset();
    assertEquals(initialFlags, policy.getInferenceFlags());
    // After reset there is no result until the steps are run again. Rerunning them from the start,
    // including pruning, reaches the same 77.
    assertThrows(UnsupportedOperationException.class, policy::getResult);
    assertEquals(77, expectedUtility(Umbrella.solve(policy, Inference.Heuristics.MIN_DEGREE)), 1e-9);
  }

  @Test
  void keepsTheOrderThatNoForgettingRequires() throws Exception {
    Umbrella u = Umbrella.constructed();
    PolicyStepByStep policy = new PolicyStepByStep(u.network, NONE, new int[0], Umbrella.CONFIG);
    policy.pruneIrrelevantVariables();
    policy.initializeHeuristics();
    // Weather is eliminated by hand rather than by a heuristic, so the next choices are known.
    policy.eliminate(u.weather);
    // Forecast must wait until Umbrella is maxed out
    assertFalse(policy.canBeEliminated(u.forecast));
    assertTrue(policy.canBeEliminated(u.umbrella));
    EnumSet<InferenceStepByStep.Flags> flags = policy.getInferenceFlags();
    // The refused elimination must leave the flags, the ordering and the last step as they were
    // after Weather.
    assertThrows(IllegalArgumentException.class, () -> policy.eliminate(u.forecast));
    assertEquals(flags, policy.getInferenceFlags());
    assertEquals(List.of(u.weather), Umbrella.list(policy.getPartialEliminationOrdering()));
    assertEquals(InferenceStepByStep.Operations.ELIMINATION, policy.getLastStep());
    assertThrows(IllegalArgumentException.class, () -> policy.getProposedVariable(Inference.Heuristics.GIVEN));
    // With Weather gone and Forecast blocked, Umbrella is the one variable that can go next.
    assertEquals(u.umbrella, policy.getProposedVariable(Inference.Heuristics.SEQUENTIAL));
  }

  @Test
  void refusesInputThatCantBeUsed() throws Exception {
    Umbrella u = Umbrella.constructed();
    // A network with only a chance variable and no decision is refused as a policy problem.
    BayesGraph belief = new BayesGraph(Umbrella.CONFIG);
    VariableNature coin = new VariableNature("Coin", new Domain("head", "tail"));
    belief.addVariable(coin, null);
    belief.addFactor(new FactorDistribution(coin, new Variable[]{coin}, new double[]{0.5, 0.5}), null);
    belief.finishConstruction(true);
    assertEquals("The network is not a no-forgetting decision network.", assertThrows(IllegalArgumentException.class,
      () -> new PolicyStepByStep(belief, NONE, new int[0], Umbrella.CONFIG)).getMessage());
    // Forecast has three values, indices 0 to 2, so 3 is outside its domain.
    assertEquals("Value 3 is not in the domain of Forecast.", assertThrows(IllegalArgumentException.class,
      () -> new PolicyStepByStep(u.network, new Variable[]{u.forecast}, new int[]{3}, Umbrella.CONFIG)).getMessage());
    assertEquals("The numbers of observed variables (1) and values (2) differ.", assertThrows(IllegalArgumentException.class,
      () -> new PolicyStepByStep(u.network, new Variable[]{u.forecast}, new int[]{0, 1}, Umbrella.CONFIG)).getMessage());
  }

  @Test
  void anIrrelevantDecisionGetsTheSimplePolicy() throws Exception {
    Umbrella u = new Umbrella();
    // With a utility over Weather alone, Umbrella has no effect on the outcome, and the test
    // expects it to be pruned.
    u.network.addUtility(new FactorUtility(new Variable[]{u.weather}, new double[]{10, 0}), null);
    u.network.finishConstruction(true);
    PolicyStepByStep policy = Umbrella.solve(new PolicyStepByStep(u.network, NONE, new int[0], Umbrella.CONFIG),
      Inference.Heuristics.MIN_FACTOR);
    assertTrue(Umbrella.list(policy.getPrunedVariables()).contains(u.umbrella));
    // 0.3 × 10 + 0.7 × 0 = 3.
    assertEquals(3, expectedUtility(policy), 1e-9);
    FactorDecision simple = policy.getResult().getPolicy(true).next();
    assertEquals(u.umbrella, simple.getChild());
    // The simple policy picks take, the first Umbrella value, for each of the three forecasts.
    assertArrayEquals(new double[]{1, 0, 1, 0, 1, 0}, Umbrella.values(simple), 0);
  }

  @Test
  void theExamplePrintsThePolicyUnderTheObservation() throws Exception {
    // System.out is swapped for a buffer to capture the example's output. The finally restores it
    // even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      UmbrellaExample.main(new String[]{"Forecast=rainy"});
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    assertTrue(text.contains("Elimination order: Weather Umbrella"), text);
    // With Forecast observed, the decision function lists only Umbrella and takes it with
    // certainty.
    assertTrue(text.contains("Decision function P(Umbrella):\n   Umbrella: value\n   take: 1.0\n   leave: 0.0"), text);
    assertTrue(text.contains("Expected utility: 56.0"), text);
  }
}
