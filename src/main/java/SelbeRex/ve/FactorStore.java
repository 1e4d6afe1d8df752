package SelbeRex.ve;

import SelbeRex.ve.tools.ItrSafe;

/**
 * A store of the factors of a variable elimination: it hands out the
 * factors that hold the variable eliminated last, takes the factors computed
 * from them, and keeps the final factors (those with nothing left to
 * eliminate).
 */
interface FactorStore {

  /**
   * @return true if there is a variable left to eliminate.
   */
  boolean hasNext();

  /**
   * @return the factors removed with the variable eliminated last.
   */
  ItrSafe<Factor> enumFactorsRemoved();

  /**
   * @param newFactor a factor computed from the removed factors.
   */
  void addFactorComputed(Factor newFactor);

  /**
   * @return the final factors.
   */
  ItrSafe<Factor> enumFactorsFinal();

  /**
   * @return the number of final factors.
   */
  int getNumFactorsFinal();

  /**
   * @return a copy of this store whose changes don't reach this one.
   */
  FactorStore clone();
}
