package SelbeRex.ve;

import java.util.Iterator;

import net.jcip.annotations.NotThreadSafe;

/**
 * Variable elimination on a copy of a factor store: every variable of the
 * store is summed out in the order of its heuristic, then what is left is
 * multiplied. With evidence projected, the result is the probability of the
 * evidence.
 */
@NotThreadSafe
final class QueryCompute extends Inference {
  private final Result result = new Result();

  /**
   * Runs the elimination.
   * @param factorStore the store; it is left unchanged.
   * @param configuration the configuration of the inference.
   */
  QueryCompute(FactorStoreIndexedBN factorStore, Configuration configuration) {
    super(configuration);
    FactorStoreIndexedBN store = factorStore.clone();
    while (store.hasNext()) {
      Variable variable = store.next();
      result.eliminationOrdering.add(variable);
      Iterator<Factor> removed = store.enumFactorsRemoved();
      Factor product = removed.next();
      while (removed.hasNext())
        product = new FactorTimes(product, removed.next());
      result.maxFactorSize = Math.max(result.maxFactorSize, product.getSize());
      store.addFactorComputed(FactorSumOut.create(product, new Variable[]{variable},
        configuration.getFactorSavingForTracing()));
    }
    Iterator<Factor> finalFactors = store.enumFactorsFinal();
    Factor product = finalFactors.next();
    while (finalFactors.hasNext())
      product = new FactorTimes(product, finalFactors.next());
    result.factor = product;
    result.normFactor = product;
  }

  /**
   * @return the result, whose factor is the product of what is left.
   */
  @Override
  public Result getResult() {
    return result.clone();
  }
}
