/*
 * Checks the evidence query that a PolicyStepByStep hands out after projecting an observation and
 * running its eliminations. Stepped to its end under any heuristic but GIVEN, it yields P(Forecast
 * = rainy) = 0.18 + 0.07 = 0.25. Other tests cover MAX_CARDINALITY counting in the indexed factor
 * store, when the query is unavailable, and the query refusing policy-only steps while still
 * supporting back.
 */
package SelbeRex.ve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class QueryTest {

  /** The policy under Forecast = rainy, stepped through its elimination. */
  private static PolicyStepByStep eliminated(Umbrella u, boolean withEvidence) {
    // The rainy observation is projected only when evidence is wanted. Without it the policy has
    // no relevant evidence, which the availability test relies on.
    PolicyStepByStep policy = withEvidence
      ? new PolicyStepByStep(u.network, new Variable[]{u.forecast}, new int[]{2}, Umbrella.CONFIG)
      : new PolicyStepByStep(u.network, new Variable[0], new int[0], Umbrella.CONFIG);
    policy.pruneIrrelevantVariables();
    if (withEvidence)
      policy.projectObservation(u.forecast);
    policy.initializeHeuristics();
    while (policy.moreToEliminate())
      policy.eliminate(policy.getProposedVariable(Inference.Heuristics.MIN_FILL));
    return policy;
  }

  @Test
  void computesTheProbabilityOfTheEvidenceUnderThePolicy() throws Exception {
    Umbrella u = Umbrella.constructed();
    PolicyStepByStep policy = eliminated(u, true);
    for (Inference.Heuristics heuristic : Inference.Heuristics.values()) {
      if (heuristic == Inference.Heuristics.GIVEN)
        continue;
      // The same eliminated policy hands out a query for each heuristic, and each query is stepped
      // through separately.
      QueryStepByStep query = policy.getEvidenceQuery();
      query.initializeHeuristics();
      while (query.moreToEliminate())
        query.eliminate(query.getProposedVariable(heuristic));
      if (query.finalMultiplicationNeeded())
        query.multiplyFinalFactors();
      assertEquals(0.25, query.getResult().getFactor().iterator().next(), 1e-12, heuristic.name());
    }
  }

  @Test
  void maxCardinalityCountsEachEliminatedNeighbourOnce() throws Exception {
    Umbrella u = Umbrella.constructed();
    // The store gets the network's factors with a count of getNumProbFactors() + 1 and proposes
    // variables in MAX_CARDINALITY order.
    FactorStoreIndexedBN store = new FactorStoreIndexedBN(u.network, new Variable[]{u.forecast, u.weather, u.umbrella},
      u.network.getFactors(true), u.network.getNumProbFactors() + 1, u.network.getVariables(),
      u.network.getNumVariables(), Inference.Heuristics.MAX_CARDINALITY);
    // Forecast, then Weather, summed out with nothing computed back: Weather is Umbrella's one eliminated neighbour
    for (Variable expected : new Variable[]{u.forecast, u.weather}) {
      assertEquals(expected, store.next());
      // Each removal is consumed by draining its iterator before the next variable is requested.
      store.enumFactorsRemoved().forEachRemaining(factor -> { });
    }
    // The check expects exactly -1 after both removals.
    assertEquals(-1L, store.varToVarInQuery.get(u.umbrella).heuristicValue);
  }

  @Test
  void theQueryExistsOnlyAfterInitializationAndWithRelevantEvidence() throws Exception {
    Umbrella u = Umbrella.constructed();
    PolicyStepByStep policy = new PolicyStepByStep(u.network, new Variable[]{u.forecast}, new int[]{2}, Umbrella.CONFIG);
    // Asking before initializeHeuristics is refused even though evidence was given.
    assertEquals("Heuristics haven't been initialized yet.",
      assertThrows(UnsupportedOperationException.class, policy::getEvidenceQuery).getMessage());
    // A policy built without observations finishes eliminating but still has no query to give.
    assertEquals("Query didn't involve relevant evidence.",
      assertThrows(UnsupportedOperationException.class, eliminated(u, false)::getEvidenceQuery).getMessage());
  }

  @Test
  void refusesThePolicyStepsAndStepsBack() throws Exception {
    Umbrella u = Umbrella.constructed();
    QueryStepByStep query = eliminated(u, true).getEvidenceQuery();
    assertThrows(UnsupportedOperationException.class, query::pruneIrrelevantVariables);
    assertThrows(UnsupportedOperationException.class, () -> query.projectObservation(u.forecast));
    assertThrows(UnsupportedOperationException.class, query::getEvidenceQuery);
    query.initializeHeuristics();
    query.eliminate(u.weather);
    // Stepping back from the only elimination empties the ordering again.
    assertEquals(InferenceStepByStep.Operations.ELIMINATION, query.back());
    assertFalse(query.getPartialEliminationOrdering().hasNext());
    query.eliminate(u.umbrella);
    query.eliminate(u.weather);
    // The query refuses to normalise and ends with its final multiplication instead.
    assertThrows(UnsupportedOperationException.class, query::normalize);
    query.multiplyFinalFactors();
    assertEquals(0.25, query.getResult().getFactor().iterator().next(), 1e-12);
  }
}
