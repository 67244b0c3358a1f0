/*
 * Stand-in for the maker's UPnP state variable helper
 * (com.zalnoren.mbs.services.upnp.abstractdevice.StateVariable): an OSGi UPnP state variable whose
 * current value is its default value.
 */
package com.zalnoren.mbs.services.upnp.abstractdevice;

import org.osgi.service.upnp.UPnPLocalStateVariable;

public class StateVariable implements UPnPLocalStateVariable {

  private final String name;
  private final Class javaType;
  private final String upnpType;
  private final Object defaultValue;
  private final String[] allowedValues;
  private final Number minimum;
  private final Number maximum;
  private final Number step;
  private final boolean sendsEvents;

  /**
   * @param javaType the Java class of the values
   * @param upnpType one of the UPnPStateVariable.TYPE_* names
   * @param allowedValues the allowed string values, or null
   * @param minimum the smallest value of a numeric variable, or null
   * @param maximum the largest value of a numeric variable, or null
   * @param step the step of a numeric variable, or null
   */
  public StateVariable(String name, Class javaType, String upnpType, Object defaultValue,
      String[] allowedValues, Number minimum, Number maximum, Number step, boolean sendsEvents) {
    this.name = name;
    this.javaType = javaType;
    this.upnpType = upnpType;
    this.defaultValue = defaultValue;
    this.allowedValues = allowedValues;
    this.minimum = minimum;
    this.maximum = maximum;
    this.step = step;
    this.sendsEvents = sendsEvents;
  }

  public String getName() {
    return name;
  }

  public Class getJavaDataType() {
    return javaType;
  }

  public String getUPnPDataType() {
    return upnpType;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public String[] getAllowedValues() {
    return allowedValues;
  }

  public Number getMinimum() {
    return minimum;
  }

  public Number getMaximum() {
    return maximum;
  }

  public Number getStep() {
    return step;
  }

  public boolean sendsEvents() {
    return sendsEvents;
  }

  public Object getCurrentValue() {
    return defaultValue;
  }
}
