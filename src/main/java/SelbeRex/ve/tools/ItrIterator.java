package SelbeRex.ve.tools;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link ItrSafe} over another iterator.
 *
 * @param <T> the type of the elements.
 */
@NotThreadSafe
public final class ItrIterator<T> extends ItrSafe<T> {
  private final Iterator<T> iterator;

  /**
   * @param iterator the iterator whose elements are returned.
   */
  public ItrIterator(Iterator<T> iterator) {
    this.iterator = iterator;
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public T next() {
    return iterator.next();
  }
}
