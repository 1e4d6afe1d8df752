package SelbeRex.ve;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A factor with a decision maxed out, together with the decision function
 * that chooses the value giving the maximum.
 */
@Immutable
public final class FactorMax extends Factor {
  private FactorDecision decisionFunction;

  private FactorMax(Variable[] variables) {
    super(variables, 0);
  }

  /**
   * @return the decision function: for each assignment of the other
   *   variables, the first value of the decision that gives the maximum.
   */
  public FactorDecision getDecisionFunction() {
    return decisionFunction;
  }

  /**
   * @param factor the factor to maximise.
   * @param decision the decision to max out.
   * @param saveForTracing see {@link Configuration#getFactorSavingForTracing()}.
   * @return the factor over the other variables, each value the maximum of
   *   the values that agree with it.
   */
  public static FactorMax create(Factor factor, VariableDecision decision, boolean saveForTracing) {
    Variable[] decisionOnly = new Variable[]{decision};
    FactorMax result = new FactorMax(sortedWithout(factor.variables, decisionOnly));
    Arrays.fill(result.values, Double.NEGATIVE_INFINITY);
    int[] chosen = new int[result.values.length];
    int[] rows = rowIndexes(factor.variables, result.variables);
    int[] decisionValues = rowIndexes(factor.variables, decisionOnly);
    for (int row = 0; row < rows.length; row++) {
      if (factor.values[row] > result.values[rows[row]]) {
        result.values[rows[row]] = factor.values[row];
        chosen[rows[row]] = decisionValues[row];
      }
    }
    Variable[] functionVariables = sortedWithout(factor.variables, new Variable[0]);
    double[] function = new double[size(functionVariables)];
    rows = rowIndexes(functionVariables, result.variables);
    decisionValues = rowIndexes(functionVariables, decisionOnly);
    for (int row = 0; row < function.length; row++)
      function[row] = chosen[rows[row]] == decisionValues[row] ? 1 : 0;
    result.decisionFunction = new FactorDecision(decision, functionVariables, function);
    return result;
  }
}
