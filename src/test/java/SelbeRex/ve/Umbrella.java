package SelbeRex.ve;

import SelbeRex.bayes.BayesGraph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The umbrella decision network of the tests, built through BayesGraph, and ways to read factors. */
final class Umbrella {
  static final Configuration CONFIG = new Configuration(false, 1e-9);

  final VariableNature weather = new VariableNature("Weather", new Domain("rain", "norain"));
  final VariableNature forecast = new VariableNature("Forecast", new Domain("sunny", "cloudy", "rainy"));
  final VariableDecision umbrella = new VariableDecision("Umbrella", new Domain("take", "leave"));
  final FactorDistribution pWeather = new FactorDistribution(weather, new Variable[]{weather}, new double[]{0.3, 0.7});
  /** P(Forecast | Weather), listed with Forecast first. */
  final FactorDistribution pForecast = new FactorDistribution(forecast, new Variable[]{forecast, weather},
    new double[]{0.15, 0.7, 0.25, 0.2, 0.6, 0.1});
  final FactorUtility utility = new FactorUtility(new Variable[]{umbrella, weather}, new double[]{70, 20, 0, 100});
  final BayesGraph network = new BayesGraph(CONFIG);

  /** The network with its variables and tables, not yet constructed and without utility. */
  Umbrella() {
    network.addVariable(weather, null);
    network.addVariable(forecast, null);
    network.addVariable(umbrella, null);
    network.addFactor(pForecast, null);
    network.addFactor(pWeather, null);
    network.addParents(umbrella, new Variable[]{forecast}, null);
  }

  /** The constructed network, with the utility over Weather and Umbrella. */
  static Umbrella constructed() throws Exception {
    Umbrella umbrella = new Umbrella();
    umbrella.network.addUtility(umbrella.utility, null);
    umbrella.network.finishConstruction(true);
    return umbrella;
  }

  /** Steps the policy to its result with the given heuristic, projecting every observation. */
  static PolicyStepByStep solve(PolicyStepByStep policy, Inference.Heuristics heuristic, Variable... observed) {
    policy.pruneIrrelevantVariables();
    for (Variable variable : observed)
      policy.projectObservation(variable);
    policy.initializeHeuristics();
    while (policy.moreToEliminate())
      policy.eliminate(policy.getProposedVariable(heuristic));
    if (policy.finalMultiplicationNeeded())
      policy.multiplyFinalFactors();
    if (policy.normalizationNeeded())
      policy.normalize();
    return policy;
  }

  static double[] values(Factor factor) {
    List<Double> values = new ArrayList<Double>();
    factor.forEach(values::add);
    return values.stream().mapToDouble(Double::doubleValue).toArray();
  }

  static <T> List<T> list(Iterator<T> iterator) {
    List<T> list = new ArrayList<T>();
    iterator.forEachRemaining(list::add);
    return list;
  }
}
