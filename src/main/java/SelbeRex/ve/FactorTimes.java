package SelbeRex.ve;

import java.util.Arrays;
import java.util.TreeSet;

import net.jcip.annotations.Immutable;

/**
 * The product of two factors, over the union of their variables.
 */
@Immutable
public final class FactorTimes extends Factor {

  /**
   * @param first a factor.
   * @param second another factor.
   */
  public FactorTimes(Factor first, Factor second) {
    super(union(first, second), 7);
    int[] firstRows = rowIndexes(variables, first.variables);
    int[] secondRows = rowIndexes(variables, second.variables);
    for (int row = 0; row < values.length; row++)
      values[row] = first.values[firstRows[row]] * second.values[secondRows[row]];
  }

  /**
   * @return the variables of both factors, in ascending order.
   */
  private static Variable[] union(Factor first, Factor second) {
    TreeSet<Variable> union = new TreeSet<Variable>(Arrays.asList(first.variables));
    union.addAll(Arrays.asList(second.variables));
    return union.toArray(new Variable[0]);
  }
}
