/*
 * Stand-in for the maker's control unit SPI (org.welnetra.services.cu.spi): a control unit that the
 * remote management side drives by its actions. Registered as an OSGi service with the properties
 * "mbs.control.type", "mbs.control.id" and "mbs.control.version".
 */
package org.welnetra.services.cu.spi;

public interface ManagedControlUnit {

  public void setControlUnitCallback(CUAdminCallback callback);

  public String getId();

  public String getType();

  public Object queryStateVariable(String varID) throws Exception;

  public Object invokeAction(String actionID, Object argument) throws Exception;
}
