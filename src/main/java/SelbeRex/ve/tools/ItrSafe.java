package SelbeRex.ve.tools;

import java.util.Iterator;

/**
 * An iterator that does not allow its source to be changed through it:
 * {@link #remove()} always throws.
 *
 * @param <T> the type of the elements.
 */
public abstract class ItrSafe<T> implements Iterator<T> {

  /**
   * Not supported.
   * @throws UnsupportedOperationException always.
   */
  @Override
  public final void remove() {
    throw new UnsupportedOperationException("This iterator does not remove elements.");
  }
}
