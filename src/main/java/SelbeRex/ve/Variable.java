package SelbeRex.ve;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.Immutable;

/**
 * A variable of a network: a name and a {@link Domain}. Every variable has a
 * unique id; variables are ordered by it and equal only to themselves.
 */
@Immutable
public abstract class Variable implements Comparable<Variable> {
  private static final AtomicInteger nextId = new AtomicInteger(0);

  private final int uniqueId;
  private final String name;
  private final Domain domain;

  /**
   * @param name the name of the variable.
   * @param domain the values the variable can take.
   */
  protected Variable(String name, Domain domain) {
    this.name = name;
    this.domain = domain;
    uniqueId = nextId.getAndIncrement();
  }

  /**
   * @param extended if true, the unique id is added to the name.
   * @return the name of this variable.
   */
  public final String getName(boolean extended) {
    return extended ? name+"[#"+uniqueId+"]" : name;
  }

  /**
   * @return the values this variable can take.
   */
  public final Domain getDomain() {
    return domain;
  }

  /**
   * @param withId if true, the unique id is added to the name.
   * @return the name of this variable followed by its domain values.
   */
  public final String toString(boolean withId) {
    return getName(withId)+" "+domain;
  }

  /**
   * @return the name of this variable with its unique id.
   */
  @Override
  public final String toString() {
    return getName(true);
  }

  /**
   * Orders variables by their unique ids.
   */
  @Override
  public final int compareTo(Variable other) {
    return Integer.compare(uniqueId, other.uniqueId);
  }

  /**
   * Puts the given variables in a random order, in place.
   * @param variables the variables to shuffle.
   */
  public static void shuffle(Variable[] variables) {
    Collections.shuffle(Arrays.asList(variables));
  }
}
