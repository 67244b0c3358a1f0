/*
 * Stand-in for the maker's control unit SPI (org.welnetra.services.cu.spi): the control unit
 * administration's callback handed to a ManagedControlUnit, which reports its state variables'
 * changes through it.
 */
package org.welnetra.services.cu.spi;

public interface CUAdminCallback {

  public void stateVariableChanged(String controlUnitType, String controlUnitID, String varID, Object value);
}
