package SelbeRex.ve.tools;

import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

/**
 * An {@link ItrSafe} over the first elements of an array.
 *
 * @param <T> the type of the elements.
 */
@NotThreadSafe
public final class ItrArray<T> extends ItrSafe<T> {
  private final T[] array;
  private final int count;
  private int position = 0;

  /**
   * @param array the array whose elements are returned.
   * @param count the number of elements, from the first one, that are returned.
   */
  public ItrArray(T[] array, int count) {
    this.array = array;
    this.count = count;
  }

  @Override
  public boolean hasNext() {
    return position < count;
  }

  @Override
  public T next() {
    if (position >= count)
      throw new NoSuchElementException();
    return array[position++];
  }
}
