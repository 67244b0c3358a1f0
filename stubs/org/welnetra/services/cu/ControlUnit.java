/*
 * Stand-in for the maker's control unit API (org.welnetra.services.cu): one control unit, known
 * by its type and id, whose state variables can be read.
 */
package org.welnetra.services.cu;

public interface ControlUnit {

  public String getType();

  public String getId();

  public Object queryStateVariable(String varID);
}
