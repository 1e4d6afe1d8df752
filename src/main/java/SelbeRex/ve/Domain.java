package SelbeRex.ve;

import net.jcip.annotations.Immutable;

/**
 * The values that a {@link Variable} can take, each known by its index.
 */
@Immutable
public final class Domain {
  private final String[] values;

  /**
   * @param values the names of the values, in the order of their indexes.
   */
  public Domain(String... values) {
    this.values = values.clone();
  }

  /**
   * @return the number of values.
   */
  public int getSize() {
    return values.length;
  }

  /**
   * @param index the index of a value.
   * @return the name of that value.
   */
  public String getValue(int index) {
    return values[index];
  }

  /**
   * @return the names of the values, as {a, b}.
   */
  @Override
  public String toString() {
    return "{"+String.join(", ", values)+"}";
  }
}
