package SelbeRex.ve;

/**
 * A factor that has a meaning in a network, such as a conditional
 * probability P(A|B) or a utility U(A,B).
 */
public interface FactorInterpretable {

  /**
   * @param withId if true, the variable names carry their ids.
   * @return what the factor stands for, e.g. P(A|B).
   */
  String getInterpretation(boolean withId);
}
