/*
 * Stand-in for the meta data that the panel's KNX bus driver (the maker's KNX service,
 * com.zalnoren.mbs.services.knx), a device, gives for its control units (see KNXBus): for each unit
 * type ("com.zalnoren.mbs.services.knx.dpt.UINT8") the state variables "info", "PDU" and "value" and
 * the action "invoke" with its one input "value", in the form the bus converts to the group
 * address's bytes: UINT1 a Boolean, MAXDATA a String, UINT2, UINT4 and BYTE3 the bytes themselves,
 * the other types a number (an UINT8's state variable a whole number). The activator registers it
 * as a MetaTypeProvider with the type as its "metatype.pid", where the metatype stand-in finds it.
 */
package com.zalnoren.mbs.services.knx;

import java.io.InputStream;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;

class UnitMetaData implements MetaTypeProvider, ObjectClassDefinitionEx {

  static final String[] TYPES = {"UINT1", "UINT2", "UINT4", "UINT8", "UINT16", "BYTE3", "FLOAT", "MAXDATA"};

  /** The filters of an action's inputs and outputs. */
  static final int INPUTS = 3;
  static final int OUTPUTS = 4;

  private String id;
  private String name;
  private AttributeDefinition[] attributes;
  private ObjectClassDefinition[] actions;

  UnitMetaData(String id, String name, AttributeDefinition[] attributes, ObjectClassDefinition[] actions) {
    this.id = id;
    this.name = name;
    this.attributes = attributes;
    this.actions = actions;
  }

  /** The meta data of the units of a bus type (UINT1 .. MAXDATA). */
  static UnitMetaData forType(String busType) {
    int type = "UINT1".equals(busType) ? AttributeDefinition.BOOLEAN : "MAXDATA".equals(busType) ? AttributeDefinition.STRING
        : "UINT2".equals(busType) || "UINT4".equals(busType) || "BYTE3".equals(busType) ? AttributeDefinition.BYTE : AttributeDefinition.DOUBLE;
    int cardinality = type != AttributeDefinition.BYTE ? 0 : "BYTE3".equals(busType) ? 3 : 1;
    Attribute value = new Attribute("value", "Value", type, cardinality);
    UnitMetaData invoke = new UnitMetaData("invoke", "Write the group address", new AttributeDefinition[] {value}, null);
    return new UnitMetaData(KNXBus.CU_TYPE_PREFIX + busType, busType, new AttributeDefinition[] {
        new Attribute("info", "Name", AttributeDefinition.STRING, 0), new Attribute("PDU", "Bytes", AttributeDefinition.BYTE, Integer.MAX_VALUE),
        "UINT8".equals(busType) ? new Attribute("value", "Value", AttributeDefinition.LONG, 0) : value},
        new ObjectClassDefinition[] {invoke});
  }

  public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {
    return this.id.equals(id) ? this : null;
  }

  public String[] getLocales() {
    return null;
  }

  public String getName() {
    return name;
  }

  public String getID() {
    return id;
  }

  public String getDescription() {
    return actions == null ? name + " on the KNX bus" : "Group address of the KNX bus, " + name;
  }

  public AttributeDefinition[] getAttributeDefinitions(int filter) {
    return filter == OUTPUTS ? null : attributes;
  }

  public InputStream getIcon(int size) {
    return null;
  }

  public ObjectClassDefinition[] getObjectClassDefinitions() {
    return actions;
  }

  public ObjectClassDefinition getObjectClassDefinition(String id) {
    for (int i = 0; actions != null && i < actions.length; i++) {
      if (actions[i].getID().equals(id)) {
        return actions[i];
      }
    }
    return null;
  }

  public AttributeDefinition getAttributeDefinition(String id) {
    for (int i = 0; i < attributes.length; i++) {
      if (attributes[i].getID().equals(id)) {
        return attributes[i];
      }
    }
    return null;
  }

  static class Attribute implements AttributeDefinition {

    private String id;
    private String name;
    private int type;
    private int cardinality;

    Attribute(String id, String name, int type, int cardinality) {
      this.id = id;
      this.name = name;
      this.type = type;
      this.cardinality = cardinality;
    }

    public String getName() {
      return name;
    }

    public String getID() {
      return id;
    }

    public String getDescription() {
      return name;
    }

    public int getCardinality() {
      return cardinality;
    }

    public int getType() {
      return type;
    }

    public String[] getOptionValues() {
      return null;
    }

    public String[] getOptionLabels() {
      return null;
    }

    /** A Boolean is "true" or "false"; the other values are checked as they are read. */
    public String validate(String value) {
      return type != BOOLEAN || "true".equals(value) || "false".equals(value) ? null : "Not a Boolean (true or false): " + value;
    }

    public String[] getDefaultValue() {
      return null;
    }
  }
}
