package SelbeRex.ve.tools;

import net.jcip.annotations.Immutable;

/**
 * Two elements held together.
 *
 * @param <A> the type of the first element.
 * @param <B> the type of the second element.
 */
@Immutable
public class Pair<A,B> {
  private final A first;
  private final B second;

  /**
   * @param first the first element.
   * @param second the second element.
   */
  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  /**
   * @return the first element.
   */
  public final A getFirstElement() {
    return first;
  }

  /**
   * @return the second element.
   */
  public final B getSecondElement() {
    return second;
  }
}
