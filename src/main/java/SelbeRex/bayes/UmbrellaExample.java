package SelbeRex.bayes;

import SelbeRex.ve.Configuration;
import SelbeRex.ve.Domain;
import SelbeRex.ve.FactorDecision;
import SelbeRex.ve.FactorDistribution;
import SelbeRex.ve.FactorUtility;
import SelbeRex.ve.Inference;
import SelbeRex.ve.PolicyStepByStep;
import SelbeRex.ve.Variable;
import SelbeRex.ve.VariableDecision;
import SelbeRex.ve.VariableNature;

import java.util.Iterator;

/**
 * The library's example: builds the umbrella decision network, takes
 * observations as <code>Variable=value</code> arguments, computes the optimal
 * policy step by step and prints the elimination order, each decision
 * function and the expected utility.
 */
public final class UmbrellaExample {

    private UmbrellaExample() {
    }

    /**
     * Builds the umbrella network: Weather, a Forecast of it, the decision
     * Umbrella taken on the Forecast, and a utility over Weather and Umbrella.
     * @return the constructed network.
     * @throws Exception if the network can't be constructed.
     */
    public static BayesGraph buildNetwork() throws Exception {
        BayesGraph network = new BayesGraph(new Configuration(false, 1e-9));
        Variable weather = new VariableNature("Weather", new Domain("rain", "norain"));
        Variable forecast = new VariableNature("Forecast", new Domain("sunny", "cloudy", "rainy"));
        VariableDecision umbrella = new VariableDecision("Umbrella", new Domain("take", "leave"));
        network.addVariable(weather, null);
        network.addVariable(forecast, null);
        network.addVariable(umbrella, null);
        network.addFactor(new FactorDistribution(weather, new Variable[]{weather}, new double[]{0.3, 0.7}), null);
        network.addFactor(new FactorDistribution(forecast, new Variable[]{weather, forecast},
                new double[]{0.15, 0.25, 0.6, 0.7, 0.2, 0.1}), null);
        network.addParents(umbrella, new Variable[]{forecast}, null);
        network.addUtility(new FactorUtility(new Variable[]{weather, umbrella}, new double[]{70, 0, 20, 100}), null);
        network.finishConstruction(true);
        return network;
    }

    /**
     * @param args observations, each as <code>Variable=value</code>.
     * @throws Exception if the network can't be constructed.
     */
    public static void main(String[] args) throws Exception {
        BayesGraph network = buildNetwork();
        Variable[] observedVars = new Variable[args.length];
        int[] observedVals = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            String[] observation = args[i].split("=", 2);
            observedVars[i] = network.getVariable(observation[0]);
            if (observedVars[i] == null) {
                System.out.println("Refused: there is no variable " + observation[0] + ".");
                System.exit(1);
            }
            observedVals[i] = -1;
            for (int value = 0; value < observedVars[i].getDomain().getSize(); value++) {
                if (observation.length > 1 && observedVars[i].getDomain().getValue(value).equals(observation[1])) {
                    observedVals[i] = value;
                }
            }
        }
        PolicyStepByStep policy;
        try {
            policy = new PolicyStepByStep(network, observedVars, observedVals, new Configuration(false, 1e-9));
        } catch (IllegalArgumentException e) {
            System.out.println("Refused: " + e.getMessage());
            System.exit(1);
            return;
        }
        policy.pruneIrrelevantVariables();
        for (int i = 0; i < args.length && policy.moreToProject(); i++) {
            try {
                policy.projectObservation(observedVars[i]);
            } catch (IllegalArgumentException pruned) {
                // an observation of a pruned variable has nothing to project
            }
        }
        policy.initializeHeuristics();
        while (policy.moreToEliminate()) {
            policy.eliminate(policy.getProposedVariable(Inference.Heuristics.MIN_FILL));
        }
        if (policy.finalMultiplicationNeeded()) {
            policy.multiplyFinalFactors();
        }
        if (policy.normalizationNeeded()) {
            policy.normalize();
        }
        StringBuilder order = new StringBuilder("Elimination order:");
        for (Iterator<Variable> it = policy.getPartialEliminationOrdering(); it.hasNext(); ) {
            order.append(" ").append(it.next().getName(false));
        }
        System.out.println(order);
        for (Iterator<FactorDecision> it = policy.getResult().getPolicy(true); it.hasNext(); ) {
            FactorDecision decisionFunction = it.next();
            System.out.println("Decision function " + decisionFunction.getInterpretation(false) + ":");
            System.out.println(decisionFunction.toString("   ", false));
        }
        System.out.println("Expected utility: " + policy.getResult().getNormFactor().iterator().next());
    }
}
