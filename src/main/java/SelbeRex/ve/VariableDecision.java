package SelbeRex.ve;

import net.jcip.annotations.Immutable;

/**
 * A decision variable, controlled by the agent (a rectangle in an influence
 * diagram).
 */
@Immutable
public final class VariableDecision extends Variable {

  /**
   * @param name the name of the variable.
   * @param domain the values the variable can take.
   */
  public VariableDecision(String name, Domain domain) {
    super(name, domain);
  }
}
