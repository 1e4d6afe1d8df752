package SelbeRex.ve;

import java.util.Iterator;

import net.jcip.annotations.Immutable;

/**
 * A decision function: the deterministic distribution of a decision given its
 * parents, 1 for the chosen value and 0 for the others.
 */
@Immutable
public final class FactorDecision extends FactorDistribution {

  /**
   * @param decision the decision this function chooses.
   * @param variables the decision and its parents, in the order of the table.
   * @param values the table over those variables (see {@link Factor}).
   */
  public FactorDecision(VariableDecision decision, Variable[] variables, double[] values) {
    super(decision, variables, values);
  }

  /**
   * The simple policy of a decision whose choice does not matter: always its
   * first value.
   * @param decision the decision.
   * @param parents the parents of the decision.
   * @param parentsNum the number of parents.
   * @return the decision function choosing the first value for every
   *   assignment of the parents.
   */
  public static FactorDecision createSimple(VariableDecision decision, Iterator<Variable> parents, int parentsNum) {
    Variable[] variables = new Variable[parentsNum + 1];
    variables[parentsNum] = decision;
    for (int i = 0; i < parentsNum; i++)
      variables[i] = parents.next();
    variables = sortedWithout(variables, new Variable[0]);
    double[] values = new double[size(variables)];
    int[] decisionRows = rowIndexes(variables, new Variable[]{decision});
    for (int row = 0; row < values.length; row++)
      values[row] = decisionRows[row] == 0 ? 1 : 0;
    return new FactorDecision(decision, variables, values);
  }

  /**
   * @return this decision function with its variables in ascending order.
   */
  @Override
  public FactorDecision reorder(boolean saveForTracing) {
    Variable[] sorted = sortedWithout(variables, new Variable[0]);
    return new FactorDecision((VariableDecision)getChild(), sorted, valuesOver(sorted));
  }
}
