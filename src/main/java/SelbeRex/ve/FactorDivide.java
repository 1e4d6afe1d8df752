package SelbeRex.ve;

import net.jcip.annotations.Immutable;

/**
 * The pointwise quotient of two factors; the variables of the denominator
 * are among those of the numerator.
 */
@Immutable
public final class FactorDivide extends Factor {

  /**
   * @param numerator the factor to divide.
   * @param denominator the factor to divide by.
   * @param saveForTracing see {@link Configuration#getFactorSavingForTracing()}.
   */
  public FactorDivide(Factor numerator, Factor denominator, boolean saveForTracing) {
    super(sortedWithout(numerator.variables, new Variable[0]), 8);
    int[] numeratorRows = rowIndexes(variables, numerator.variables);
    int[] denominatorRows = rowIndexes(variables, denominator.variables);
    for (int row = 0; row < values.length; row++)
      values[row] = numerator.values[numeratorRows[row]] / denominator.values[denominatorRows[row]];
  }
}
