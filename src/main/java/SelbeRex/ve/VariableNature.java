package SelbeRex.ve;

import net.jcip.annotations.Immutable;

/**
 * A chance variable, controlled by nature (an oval in an influence diagram).
 */
@Immutable
public final class VariableNature extends Variable {

  /**
   * @param name the name of the variable.
   * @param domain the values the variable can take.
   */
  public VariableNature(String name, Domain domain) {
    super(name, domain);
  }
}
