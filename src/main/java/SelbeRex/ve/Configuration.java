package SelbeRex.ve;

import net.jcip.annotations.Immutable;

/**
 * Settings of the networks and of the inference.
 */
@Immutable
public final class Configuration {
  private final boolean factorSavingForTracing;
  private final double factorStructuredThreshold;

  /**
   * @param factorSavingForTracing see {@link #getFactorSavingForTracing()}.
   * @param factorStructuredThreshold see {@link #getFactorStructuredThreshold()}.
   */
  public Configuration(boolean factorSavingForTracing, double factorStructuredThreshold) {
    this.factorSavingForTracing = factorSavingForTracing;
    this.factorStructuredThreshold = factorStructuredThreshold;
  }

  /**
   * @return the flag, handed to every factor operation, that asks it to
   *   save its work for tracing.
   */
  public boolean getFactorSavingForTracing() {
    return factorSavingForTracing;
  }

  /**
   * @return the precision with which a network checks that a table is a
   *   probability distribution.
   */
  public double getFactorStructuredThreshold() {
    return factorStructuredThreshold;
  }
}
