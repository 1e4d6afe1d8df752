package SelbeRex.ve;

import SelbeRex.ve.tools.ItrIterator;
import SelbeRex.ve.tools.ItrSafe;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import net.jcip.annotations.NotThreadSafe;

/**
 * The store that holds the actual factors of a variable elimination whose
 * caller picks each variable to eliminate. The factor computed at a step is
 * kept apart from the others until the next step.
 */
@NotThreadSafe
final class FactorStoreUnordered implements FactorStore {
  private final HashSet<Variable> toEliminate;
  private final LinkedList<Factor> remaining;
  private final LinkedList<Factor> finals;
  private final LinkedList<Factor> removed;
  private Factor computed;

  /**
   * @param toEliminate the variables to eliminate.
   * @param factors the factors.
   * @param numFactors the number of factors.
   */
  FactorStoreUnordered(Variable[] toEliminate, Iterator<Factor> factors, int numFactors) {
    this.toEliminate = new HashSet<Variable>(Arrays.asList(toEliminate));
    remaining = new LinkedList<Factor>();
    finals = new LinkedList<Factor>();
    removed = new LinkedList<Factor>();
    while (factors.hasNext())
      add(factors.next());
  }

  private FactorStoreUnordered(FactorStoreUnordered store) {
    toEliminate = new HashSet<Variable>(store.toEliminate);
    remaining = new LinkedList<Factor>(store.remaining);
    finals = new LinkedList<Factor>(store.finals);
    removed = new LinkedList<Factor>(store.removed);
    computed = store.computed;
  }

  /** Puts a factor among the final factors or the remaining ones. */
  private void add(Factor factor) {
    for (Iterator<Variable> it = factor.getVariables(); it.hasNext(); )
      if (toEliminate.contains(it.next())) {
        remaining.add(factor);
        return;
      }
    finals.add(factor);
  }

  @Override
  public boolean hasNext() {
    return !toEliminate.isEmpty();
  }

  /**
   * Eliminates a variable: the factors that hold it are removed.
   * @param variable the variable to eliminate.
   * @throws IllegalArgumentException if the variable is not left to eliminate.
   */
  void next(Variable variable) {
    if (!toEliminate.contains(variable))
      throw new IllegalArgumentException("Variable "+variable+" is not left to eliminate.");
    if (computed != null)
      add(computed);
    computed = null;
    toEliminate.remove(variable);
    removed.clear();
    for (Iterator<Factor> it = remaining.iterator(); it.hasNext(); ) {
      Factor factor = it.next();
      if (Arrays.asList(factor.variables).contains(variable)) {
        it.remove();
        removed.add(factor);
      }
    }
  }

  @Override
  public ItrSafe<Factor> enumFactorsRemoved() {
    return new ItrIterator<Factor>(removed.iterator());
  }

  @Override
  public void addFactorComputed(Factor newFactor) {
    computed = newFactor;
  }

  /**
   * @return the factor computed at the last step.
   */
  Factor factorComputed() {
    return computed;
  }

  /**
   * @return true if a factor was computed at the last step.
   */
  boolean existsFactorComputed() {
    return computed != null;
  }

  @Override
  public ItrSafe<Factor> enumFactorsFinal() {
    return new ItrIterator<Factor>(finals.iterator());
  }

  @Override
  public int getNumFactorsFinal() {
    return finals.size();
  }

  /**
   * @return the factors that still hold a variable to eliminate.
   */
  ItrSafe<Factor> enumFactorsRemaining() {
    return new ItrIterator<Factor>(remaining.iterator());
  }

  @Override
  public FactorStoreUnordered clone() {
    return new FactorStoreUnordered(this);
  }
}
