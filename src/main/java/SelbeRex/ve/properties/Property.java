package SelbeRex.ve.properties;

import net.jcip.annotations.Immutable;

/**
 * A named value that a user associates with a network, a variable or a
 * definition.
 */
@Immutable
public final class Property {
  private final String name;
  private final String value;

  /**
   * @param name the name of the property.
   * @param value the value of the property.
   */
  public Property(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * @return the name of the property.
   */
  public String getName() {
    return name;
  }
}
