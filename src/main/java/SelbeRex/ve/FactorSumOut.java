package SelbeRex.ve;

import net.jcip.annotations.Immutable;

/**
 * A factor with some of its variables summed out.
 */
@Immutable
public final class FactorSumOut extends Factor {

  private FactorSumOut(Variable[] variables) {
    super(variables, 3);
  }

  /**
   * @param factor the factor to sum.
   * @param sumOut the variables to sum out.
   * @param saveForTracing see {@link Configuration#getFactorSavingForTracing()}.
   * @return the factor over the other variables, each value the sum of the
   *   values that agree with it.
   */
  public static FactorSumOut create(Factor factor, Variable[] sumOut, boolean saveForTracing) {
    FactorSumOut result = new FactorSumOut(sortedWithout(factor.variables, sumOut));
    int[] rows = rowIndexes(factor.variables, result.variables);
    for (int row = 0; row < rows.length; row++)
      result.values[rows[row]] += factor.values[row];
    return result;
  }
}
