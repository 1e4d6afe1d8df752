package SelbeRex.ve;

import SelbeRex.ve.tools.ItrArray;
import SelbeRex.ve.tools.ItrSafe;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.Immutable;

/**
 * A function from the assignments of its variables to numbers, held as a
 * table. Row <i>i</i> of the table is the assignment whose values, read as a
 * number with one digit per variable (the last variable varying fastest),
 * give <i>i</i>. Iterating over a factor gives its values row by row.
 * <p>Computed factors hold their values as soon as they are created, with
 * their variables properly ordered; the <code>saveForTracing</code> flag that
 * their operations take leaves their values unchanged.</p>
 */
@Immutable
public abstract class Factor implements Iterable<Double> {
  private static final AtomicInteger nextId = new AtomicInteger(0);

  /**
   * Unique number of this factor, the same as {@link #getId()}.
   */
  public final int facNum;

  /** The variables of this factor, in the order of the table's digits. */
  final Variable[] variables;

  /** The table, one value per row. */
  final double[] values;

  /** How this factor was created, see {@link #howCreated()}. */
  private final int howCreated;

  /**
   * @param variables the variables of the factor.
   * @param values the table over those variables.
   * @param howCreated see {@link #howCreated()}.
   */
  Factor(Variable[] variables, double[] values, int howCreated) {
    if (values.length != size(variables))
      throw new IllegalArgumentException("The table has "+values.length+
        " values, the variables need "+size(variables)+".");
    this.variables = variables;
    this.values = values;
    this.howCreated = howCreated;
    facNum = nextId.getAndIncrement();
  }

  /**
   * Creates a factor whose table, all zeros, its creator fills.
   * @param variables the variables of the factor.
   * @param howCreated see {@link #howCreated()}.
   */
  Factor(Variable[] variables, int howCreated) {
    this(variables, new double[size(variables)], howCreated);
  }

  /**
   * @return the unique id of this factor.
   */
  public final int getId() {
    return facNum;
  }

  /**
   * @return the names of the variables of this factor, as (A,B).
   */
  public final String getName() {
    return getName(false);
  }

  /**
   * @param withId if true, the variable names carry their ids.
   * @return the names of the variables of this factor, as (A,B).
   */
  public final String getName(boolean withId) {
    return "("+names(variables, withId)+")";
  }

  /**
   * Tells how this factor was created: 3 by summing variables out, 7 by
   * multiplying two factors, 8 by normalising (dividing), 15 by projecting an
   * observation and 0 otherwise (a table given to a network, a max or a
   * decision function).
   * @return the code of the operation that created this factor.
   */
  public final int howCreated() {
    return howCreated;
  }

  /**
   * @return the number of values of the table.
   */
  public final long getSize() {
    return values.length;
  }

  /**
   * @return an iterator over the variables of this factor.
   */
  public final ItrSafe<Variable> getVariables() {
    return new ItrArray<Variable>(variables, variables.length);
  }

  /**
   * @return the number of variables of this factor.
   */
  public final int getVariablesNum() {
    return variables.length;
  }

  /**
   * @param index the position of a variable.
   * @return the variable at that position.
   */
  public final Variable getVariable(int index) {
    return variables[index];
  }

  /**
   * @return true if the variables are in ascending order.
   */
  public final boolean isProperlyOrdered() {
    for (int i = 1; i < variables.length; i++)
      if (variables[i-1].compareTo(variables[i]) >= 0)
        return false;
    return true;
  }

  /**
   * Computed factors are created properly ordered, so they are their own
   * reordering; the tables given to a network override this.
   * @param saveForTracing see {@link Configuration#getFactorSavingForTracing()}.
   * @return this factor with its variables in ascending order.
   */
  public Factor reorder(boolean saveForTracing) {
    return this;
  }

  /**
   * @return an iterator over the values of the table, row by row.
   */
  @Override
  public final Iterator<Double> iterator() {
    return Arrays.stream(values).iterator();
  }

  /**
   * @param indent the text put before every line.
   * @param withId if true, the variable names carry their ids.
   * @return the table, a line for the variable names then a line per row.
   */
  public final String toString(String indent, boolean withId) {
    StringBuilder output = new StringBuilder(indent).append(names(variables, withId)).append(": value");
    int[] digits = new int[variables.length];
    for (double value : values) {
      output.append("\n").append(indent);
      for (int i = 0; i < variables.length; i++)
        output.append(i == 0 ? "" : ", ").append(variables[i].getDomain().getValue(digits[i]));
      output.append(": ").append(value);
      for (int i = variables.length - 1; i >= 0 && ++digits[i] == variables[i].getDomain().getSize(); i--)
        digits[i] = 0;
    }
    return output.toString();
  }

  /**
   * @return the table of this factor over the same variables in another order.
   */
  final double[] valuesOver(Variable[] order) {
    int[] rows = rowIndexes(order, variables);
    double[] reordered = new double[rows.length];
    for (int row = 0; row < rows.length; row++)
      reordered[row] = values[rows[row]];
    return reordered;
  }

  /**
   * @return the number of rows of a table over the given variables.
   */
  static int size(Variable[] variables) {
    int size = 1;
    for (Variable variable : variables)
      size *= variable.getDomain().getSize();
    return size;
  }

  /**
   * For each row of a table over <code>over</code>, the row of a table over
   * <code>of</code> that has the same values of their common variables (and
   * the first value of the variables that only <code>of</code> has).
   */
  static int[] rowIndexes(Variable[] over, Variable[] of) {
    int[] strides = new int[over.length];
    int stride = 1;
    for (int j = of.length - 1; j >= 0; j--) {
      for (int i = 0; i < over.length; i++)
        if (over[i] == of[j])
          strides[i] = stride;
      stride *= of[j].getDomain().getSize();
    }
    int[] indexes = new int[size(over)];
    int[] digits = new int[over.length];
    int index = 0;
    for (int row = 0; row < indexes.length; row++) {
      indexes[row] = index;
      for (int i = over.length - 1; i >= 0; i--) {
        index += strides[i];
        if (++digits[i] < over[i].getDomain().getSize())
          break;
        index -= strides[i] * digits[i];
        digits[i] = 0;
      }
    }
    return indexes;
  }

  /**
   * @return the given variables sorted, without those of <code>without</code>.
   */
  static Variable[] sortedWithout(Variable[] variables, Variable[] without) {
    return Arrays.stream(variables).filter(v -> !Arrays.asList(without).contains(v))
      .sorted().toArray(Variable[]::new);
  }

  /**
   * @return the names of the given variables, separated by commas.
   */
  static String names(Variable[] variables, boolean withId) {
    StringBuilder output = new StringBuilder();
    for (int i = 0; i < variables.length; i++)
      output.append(i == 0 ? "" : ",").append(variables[i].getName(withId));
    return output.toString();
  }
}
