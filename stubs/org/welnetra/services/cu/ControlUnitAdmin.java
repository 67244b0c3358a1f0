/*
 * Stand-in for the maker's control unit API (org.welnetra.services.cu): the administration of
 * the control units registered in the framework, by type and id.
 */
package org.welnetra.services.cu;

public interface ControlUnitAdmin {

  /** The types of the registered control units, or null when there is none. */
  public String[] getControlUnitTypes();

  /** The ids of the control units of the type (the callers pass null for parent type and filter). */
  public String[] findControlUnits(String type, String parentType, String filter);

  /** The control unit, or null when none of the type has the id. */
  public ControlUnit getControlUnit(String type, String id);

  public String[] getSubControlUnitTypes(String type);

  public String[] getParentControlUnitTypes(String type);

  public String[] getSubControlUnits(String type, String id, String subType);

  public String[] getParentControlUnits(String type, String id, String parentType);

  public Object queryStateVariable(String type, String id, String varID) throws Exception;

  public Object invokeAction(String type, String id, String actionID, Object argument) throws Exception;
}
