package SelbeRex.ve;

import net.jcip.annotations.Immutable;

/**
 * The utility of a decision network: a value for every assignment of its
 * variables.
 */
@Immutable
public final class FactorUtility extends Factor implements FactorInterpretable {

  /**
   * @param variables the variables the utility depends on, in the order of the table.
   * @param values the table over those variables (see {@link Factor}).
   * @throws IllegalArgumentException if the table has the wrong size.
   */
  public FactorUtility(Variable[] variables, double[] values) {
    super(variables.clone(), values.clone(), 0);
  }

  /**
   * @return this utility with its variables in ascending order.
   */
  @Override
  public FactorUtility reorder(boolean saveForTracing) {
    Variable[] sorted = sortedWithout(variables, new Variable[0]);
    return new FactorUtility(sorted, valuesOver(sorted));
  }

  /**
   * @return U(variables).
   */
  @Override
  public String getInterpretation(boolean withId) {
    return "U("+names(variables, withId)+")";
  }
}
