package SelbeRex.ve;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A factor restricted to observed values of some of its variables: a factor
 * over its other variables.
 */
@Immutable
public final class FactorObserved extends Factor {
  private final Factor originalFactor;

  private FactorObserved(Factor originalFactor, Variable[] variables) {
    super(variables, 15);
    this.originalFactor = originalFactor;
  }

  /**
   * @return the factor this one was projected from.
   */
  public Factor getOriginalFactor() {
    return originalFactor;
  }

  /**
   * Restricts a factor to the observed values of the observed variables it
   * holds.
   * @param factor the factor to restrict.
   * @param observedVars the observed variables, in ascending order.
   * @param observedVals the observed value of each of them, in the same order.
   * @param saveForTracing see {@link Configuration#getFactorSavingForTracing()}.
   * @return the factor over the remaining variables.
   * @throws IllegalArgumentException if the factor holds none of the
   *   observed variables.
   */
  public static FactorObserved projectObservation(Factor factor, Variable[] observedVars,
    int[] observedVals, boolean saveForTracing) {
    Variable[] observed = Arrays.stream(factor.variables)
      .filter(v -> Arrays.binarySearch(observedVars, v) >= 0).toArray(Variable[]::new);
    if (observed.length == 0)
      throw new IllegalArgumentException("The factor holds none of the observed variables.");
    FactorObserved result = new FactorObserved(factor, sortedWithout(factor.variables, observed));
    // the row of the observed values with every other variable at its first value
    int offset = 0;
    int stride = 1;
    for (int j = factor.variables.length - 1; j >= 0; j--) {
      int position = Arrays.binarySearch(observedVars, factor.variables[j]);
      if (position >= 0)
        offset += observedVals[position] * stride;
      stride *= factor.variables[j].getDomain().getSize();
    }
    int[] rows = rowIndexes(result.variables, factor.variables);
    for (int row = 0; row < rows.length; row++)
      result.values[row] = factor.values[offset + rows[row]];
    return result;
  }
}
