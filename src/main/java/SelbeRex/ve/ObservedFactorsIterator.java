/*
 * Wraps a factor iterator and passes each factor through FactorObserved.projectObservation with
 * the stored observed variables and values, returning the factor unchanged when that call throws
 * IllegalArgumentException. When counting is on, next also counts distribution factors whose child
 * is observed, so getRelevantObsNum reflects only the factors consumed so far.
 */
package SelbeRex.ve;

import SelbeRex.ve.tools.ItrSafe;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

/** Iterator that goes over factors and returns them either unchanged or with their observations projected.
 * Also counts number of observations of relevant variables. */
@NotThreadSafe
final class ObservedFactorsIterator extends ItrSafe<Factor> {
  
  private final Iterator<Factor> factorsIterator;
  /**
   * Must be sorted in natural order, because next looks up factor children here with
   * Arrays.binarySearch, whose result is undefined on an unsorted array.
   */
  private final Variable[] observedVars;
  private final int[] observedVals;
  private final boolean countRelevantObservations;
  private int relevantObsNum;
  private final boolean saveForTracing;

  int getRelevantObsNum() {
    // Rejects the call when counting is off, so an unused counter of zero is never reported as a
    // real count.
    if (!countRelevantObservations)
      throw new UnsupportedOperationException("Iterator wasn't counting relevantObservations.");
    return relevantObsNum;
  }
  
  ObservedFactorsIterator(Iterator<Factor> factorsIterator, Variable[] observedVars,
    int[] observedVals, boolean countRelevantObservations, boolean saveForTracing) {
    this.factorsIterator = factorsIterator;
    this.observedVars = observedVars;
    this.observedVals = observedVals;
    this.countRelevantObservations = countRelevantObservations;
    this.saveForTracing = saveForTracing;
  }

  @Override
  public boolean hasNext() {
    return factorsIterator.hasNext();
  }

  @Override
  public Factor next() {
    if (factorsIterator.hasNext()) {
      
      Factor originalFactor = factorsIterator.next();
      // Adds one per FactorDistribution whose child is observed; other factor types are never
      // counted, even if they mention observed variables.
      if (countRelevantObservations && originalFactor instanceof FactorDistribution
        && Arrays.binarySearch(observedVars, ((FactorDistribution)originalFactor).getChild()) >= 0) {
        ++relevantObsNum;
      }
      try {
        // If the projection is rejected with an IllegalArgumentException, the original factor is returned.
        return FactorObserved.projectObservation(originalFactor,observedVars,observedVals,saveForTracing);
      } catch (IllegalArgumentException e) {
        return originalFactor;
      }
    } else {
      throw new NoSuchElementException();
    }
  }
  
}
