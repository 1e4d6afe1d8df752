package SelbeRex.ve.tools;

import net.jcip.annotations.Immutable;

/**
 * A {@link Pair} ordered by its first element, then by its second.
 *
 * @param <A> the type of the first element.
 * @param <B> the type of the second element.
 */
@Immutable
public final class PairComparable<A extends Comparable<? super A>, B extends Comparable<? super B>>
  extends Pair<A,B> implements Comparable<PairComparable<A,B>> {

  /**
   * @param first the first element.
   * @param second the second element.
   */
  public PairComparable(A first, B second) {
    super(first, second);
  }

  @Override
  public int compareTo(PairComparable<A,B> other) {
    int result = getFirstElement().compareTo(other.getFirstElement());
    return result != 0 ? result : getSecondElement().compareTo(other.getSecondElement());
  }
}
