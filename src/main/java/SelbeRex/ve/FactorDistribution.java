package SelbeRex.ve;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A conditional probability table P(child | parents): for every assignment of
 * the parents, the values over the child sum to 1.
 */
@Immutable
public class FactorDistribution extends Factor implements FactorInterpretable {
  private final Variable child;

  /**
   * @param child the variable whose distribution this is.
   * @param variables the child and its parents, in the order of the table.
   * @param values the table over those variables (see {@link Factor}).
   * @throws IllegalArgumentException if the child is not among the
   *   variables or the table has the wrong size.
   */
  public FactorDistribution(Variable child, Variable[] variables, double[] values) {
    super(variables.clone(), values.clone(), 0);
    if (!Arrays.asList(variables).contains(child))
      throw new IllegalArgumentException("Variable "+child.getName(false)+
        " is not among the variables of its distribution.");
    this.child = child;
  }

  /**
   * @return the variable whose distribution this is.
   */
  public final Variable getChild() {
    return child;
  }

  /**
   * @return the position of the child among the variables of this factor.
   */
  public final int getChildIndex() {
    return Arrays.asList(variables).indexOf(child);
  }

  /**
   * @param precision how far from 1 a sum may be.
   * @return true if no value is negative and, for every assignment of the
   *   parents, the values over the child sum to 1 within the precision.
   */
  public final boolean isDistribution(double precision) {
    Variable[] parents = sortedWithout(variables, new Variable[]{child});
    double[] sums = new double[size(parents)];
    int[] parentRows = rowIndexes(variables, parents);
    for (int row = 0; row < values.length; row++) {
      if (values[row] < 0)
        return false;
      sums[parentRows[row]] += values[row];
    }
    for (double sum : sums)
      if (Math.abs(sum - 1) > precision)
        return false;
    return true;
  }

  /**
   * @return this distribution with its variables in ascending order.
   */
  @Override
  public FactorDistribution reorder(boolean saveForTracing) {
    Variable[] sorted = sortedWithout(variables, new Variable[0]);
    return new FactorDistribution(child, sorted, valuesOver(sorted));
  }

  /**
   * @return P(child|parents).
   */
  @Override
  public final String getInterpretation(boolean withId) {
    Variable[] parents = sortedWithout(variables, new Variable[]{child});
    return "P("+child.getName(withId)+(parents.length == 0 ? "" : "|"+names(parents, withId))+")";
  }
}
