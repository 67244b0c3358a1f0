package com.zennotec.cp.app.energy.core.comm;

/**
 * One data block has several data elements.<br>
 * Every element has an obis, unit, scaler, type and a value.<br>
 */
public class DataElement {
  private final String obis;

  private final String unit;

  private final String scaler;

  private final String type;

  private final String value;
  /**
   * Starts false and can only be set, never cleared. Nothing in this class checks the other fields
   * against it.
   */
  private boolean invalid = false;

  /**
   * All fields are kept as raw strings. A field missing at the end of the element text arrives as
   * an empty string.
   */
  public DataElement(String obis, String unit, String scaler, String type, String value) {
    this.obis = obis;
    this.unit = unit;
    this.scaler = scaler;
    this.type = type;
    this.value = value;
  }

  public String getObis() {
    return obis;
  }

  public String getScaler() {
    return scaler;
  }

  public String getType() {
    return type;
  }

  public String getUnit() {
    return unit;
  }

  public String getValue() {
    return value;
  }

  public void setInvalid() {
    invalid = true;
  }

  public boolean isInvalid() {
    return invalid;
  }
}
