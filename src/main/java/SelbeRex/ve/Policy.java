package SelbeRex.ve;

import SelbeRex.ve.tools.ItrIterator;
import SelbeRex.ve.tools.ItrSafe;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The rules that the computation of an optimal policy rests on, and its
 * {@link Result}.
 */
public final class Policy {

  private Policy() {
  }

  /**
   * Checks that a policy can be computed on a network with the given
   * observations.
   * @param network the network.
   * @param observedVars the observed variables.
   * @param observedVals the observed value of each of them.
   * @param configuration the configuration of the inference.
   * @return null, or the message of why the input can't be used.
   */
  public static String checkInput(DecisionNetwork network, Variable[] observedVars, int[] observedVals,
    Configuration configuration) {
    if (!network.isConstructionFinished())
      return "The network is not constructed.";
    if (!network.isNoForgetting())
      return "The network is not a no-forgetting decision network.";
    if (observedVars.length != observedVals.length)
      return "The numbers of observed variables ("+observedVars.length+") and values ("+
        observedVals.length+") differ.";
    HashSet<Variable> observed = new HashSet<Variable>();
    for (int i = 0; i < observedVars.length; i++) {
      if (observedVars[i] == null || !network.containsVariable(observedVars[i]))
        return "Observed variable "+observedVars[i]+" is not in the network.";
      if (observedVals[i] < 0 || observedVals[i] >= observedVars[i].getDomain().getSize())
        return "Value "+observedVals[i]+" is not in the domain of "+observedVars[i].getName(false)+".";
      if (!observed.add(observedVars[i]))
        return "Variable "+observedVars[i].getName(false)+" is observed twice.";
    }
    return null;
  }

  /**
   * Marks the variables relevant to the utility given the observations: those
   * connected to a variable of the utility in the moral graph of the
   * ancestors of the utility's and the observed variables, where an observed
   * variable is reached but not passed.
   * @param network the network.
   * @param observed the observed variables.
   * @param relevantVariables filled with the relevant variables.
   * @param observedVariables filled with the observed variables.
   */
  public static void markRelevantNodes(DecisionNetwork network, Iterator<Variable> observed,
    Set<Variable> relevantVariables, Set<Variable> observedVariables) {
    while (observed.hasNext())
      observedVariables.add(observed.next());
    DecisionNetwork.Graph graph = network.getGraph();
    HashSet<Variable> ancestral = new HashSet<Variable>();
    for (Iterator<Variable> it = network.getUtility().getVariables(); it.hasNext(); )
      graph.markRelevant(ancestral, it.next());
    for (Variable variable : observedVariables)
      graph.markRelevant(ancestral, variable);
    LinkedList<Variable> outside = new LinkedList<Variable>();
    for (Iterator<Variable> it = graph.getVariables(); it.hasNext(); ) {
      Variable variable = it.next();
      if (!ancestral.contains(variable))
        outside.add(variable);
    }
    for (Variable variable : outside)
      graph.removeVariable(variable);
    MoralGraph moralGraph = new MoralGraph(graph);
    for (Iterator<Variable> it = network.getUtility().getVariables(); it.hasNext(); )
      moralGraph.markRelevant(relevantVariables, it.next(), observedVariables, network);
  }

  /**
   * @param variables the variables.
   * @param variablesNum the number of variables.
   * @param sortedObserved the observed variables, in ascending order.
   * @return the variables that are not observed, in the given order.
   */
  public static Variable[] determineToEliminate(Iterator<Variable> variables, int variablesNum,
    Variable[] sortedObserved) {
    LinkedList<Variable> toEliminate = new LinkedList<Variable>();
    while (variables.hasNext()) {
      Variable variable = variables.next();
      if (Arrays.binarySearch(sortedObserved, variable) < 0)
        toEliminate.add(variable);
    }
    return toEliminate.toArray(new Variable[0]);
  }

  /**
   * The result of a policy computation: the expected utility (the final
   * factor) and the decision function of every decision.
   */
  public static final class Result extends Inference.Result {
    /** The decision function of every decision computed so far. */
    TreeMap<VariableDecision,FactorDecision> decisionToDecisionFunction =
      new TreeMap<VariableDecision,FactorDecision>();
    /** The result of the evidence query that normalised the final factor. */
    Inference.Result evidenceQueryResult;

    /**
     * @param network the network whose policy this is.
     * @param configuration the configuration of the inference.
     */
    public Result(DecisionNetwork network, Configuration configuration) {
    }

    /**
     * @param withPruned if false, the decision functions of pruned decisions
     *   are left out.
     * @return an iterator over the decision functions, by decision.
     */
    public ItrSafe<FactorDecision> getPolicy(boolean withPruned) {
      LinkedList<FactorDecision> policy = new LinkedList<FactorDecision>();
      for (Map.Entry<VariableDecision,FactorDecision> entry : decisionToDecisionFunction.entrySet())
        if (withPruned || !prunedVariables.contains(entry.getKey()))
          policy.add(entry.getValue());
      return new ItrIterator<FactorDecision>(policy.iterator());
    }

    /**
     * @return a copy of this result whose collections are its own.
     */
    @Override
    public Result clone() {
      Result clone = (Result)super.clone();
      clone.decisionToDecisionFunction = new TreeMap<VariableDecision,FactorDecision>(decisionToDecisionFunction);
      return clone;
    }
  }
}
