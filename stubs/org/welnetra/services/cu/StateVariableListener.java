/*
 * Stand-in for the maker's control unit API (org.welnetra.services.cu): registered as an OSGi
 * service with the property "mbs.control.event.filter" to hear of state variable changes.
 */
package org.welnetra.services.cu;

public interface StateVariableListener {

  public void stateVariableChanged(String controlUnitType, String controlUnitID, String varID, Object value);
}
