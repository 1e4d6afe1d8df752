package SelbeRex.ve;

import SelbeRex.ve.tools.ItrIterator;
import SelbeRex.ve.tools.ItrSafe;

import java.util.LinkedList;

/**
 * An inference on a network, run with a {@link Configuration}.
 */
public abstract class Inference {

  /** The configuration of this inference. */
  protected final Configuration configuration;

  /** Heuristics that order the elimination of variables. */
  public enum Heuristics {
    /** The given order. */
    GIVEN,
    /** The variable whose elimination creates the smallest factor first. */
    MIN_FACTOR,
    /** The variable with the fewest neighbours first. */
    MIN_DEGREE,
    /** The variable whose elimination adds the fewest edges first. */
    MIN_FILL,
    /** The variable with the most eliminated neighbours first. */
    MAX_CARDINALITY,
    /** As MIN_FACTOR. */
    MIN_WEIGHT,
    /** As MIN_DEGREE. */
    MIN_SIZE,
    /** As MIN_FILL. */
    MIN_DEFICIENCY,
    /** As MIN_FILL. */
    MIN_DISCREPANCY,
    /** As MIN_FILL. */
    DEFAULT,
    /** The order of the network's variables. */
    SEQUENTIAL,
    /** A random order. */
    RANDOM
  }

  /**
   * @param configuration the configuration of this inference.
   */
  protected Inference(Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * Copying constructor.
   * @param inference the inference whose configuration is taken.
   */
  protected Inference(Inference inference) {
    this.configuration = inference.configuration;
  }

  /**
   * @return the result of this inference.
   */
  public abstract Result getResult();

  /**
   * The result of an inference, complete or partial.
   */
  public static class Result implements Cloneable {
    /** The final factor. */
    Factor factor;
    /** The final factor, normalised. */
    Factor normFactor;
    /** The variables in the order they were eliminated. */
    LinkedList<Variable> eliminationOrdering = new LinkedList<Variable>();
    /** The variables pruned as irrelevant. */
    LinkedList<Variable> prunedVariables = new LinkedList<Variable>();
    /** The size of the largest factor used. */
    long maxFactorSize;
    /** The size of the largest factor stored. */
    long maxStoredFactorSize;

    /**
     * @return the final factor.
     */
    public final Factor getFactor() {
      return factor;
    }

    /**
     * @return the final factor, normalised: the answer of the inference.
     */
    public final Factor getNormFactor() {
      return normFactor;
    }

    /**
     * @return an iterator over the variables pruned as irrelevant.
     */
    public final ItrSafe<Variable> getPrunedVariables() {
      return new ItrIterator<Variable>(prunedVariables.iterator());
    }

    /**
     * @return a copy of this result whose lists are its own.
     */
    @Override
    public Result clone() {
      try {
        Result clone = (Result)super.clone();
        clone.eliminationOrdering = new LinkedList<Variable>(eliminationOrdering);
        clone.prunedVariables = new LinkedList<Variable>(prunedVariables);
        return clone;
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
