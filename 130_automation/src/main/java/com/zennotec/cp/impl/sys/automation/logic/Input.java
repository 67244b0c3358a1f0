package com.zennotec.cp.impl.sys.automation.logic;

import java.util.Enumeration;
import java.util.Vector;

/**
 * @see FunctionImpl
 */
public class Input extends FunctionImpl {
  /**
   * Indicates that the data for this key has changed.
   */
  boolean isChanged = false;

  /**
   * Shared by all Input instances and never modified, so getInputIds always enumerates zero
   * elements.
   */
  private static Vector inputs = new Vector(0);
  /**
   * Shared by all instances; filled once in the static block below, so every Input reports the
   * same two output ids in this order.
   */
  private static Vector outputs = new Vector(2);
  static {
    outputs.addElement("OUT0");
    outputs.addElement("OUT1");
  }

  /**
   * The value that comes from external condition provider.
   */
  private Object data;

  /**
   * Creates new Key instance with id <code>id</code>.
   *
   * @param id
   *          Used to uniquely identify the key inside the logic scheme.
   * @param data
   *          The initial value of the key.
   * @param ls
   *          Logic scheme owing this key.
   */
  public Input(final String id, final Object data, final LogicSchemeImpl ls) {
    // No config node is passed, so the id is assigned directly after the superclass constructor
    // instead of being read from configuration.
    super(ls, null);
    super.id = id;
    this.data = data;
  }

  /**
   * Does nothing -- the key is a constant value holder.
   *
   * @return Allways <code>true</code>.
   */
  public boolean evaluate() {
    // Nothing to compute; the value is only replaced through setValue.
    return true;
  }

  /**
   * Return the id of this key.
   *
   * @return Key id.
   */
  public String getId() { return super.id; }

  /**
   * The key has not inputs.
   *
   * @return Allways Enumeration wih 0 elements.
   */
  public Enumeration getInputIds() {
    return inputs.elements();
  }

  /**
   * @return allways -1
   */
  public int getLevel() { return -1; }

  /**
   * The key has 2 outputs.
   *
   * @return An Enumeration with 2 elements( Strings): "OUT0", "OUT1".
   */
  public Enumeration getOutputIds() {
    return outputs.elements();
  }

  /**
   * Setter for the value, returned by getValue.
   *
   * @param d
   *          The new value.
   */
  protected void setValue(final Object d) {
    data = d;
  }

  /**
   * The value of this key.
   * @param outId Not used.
   * @return The object, passed as arg to setValue.
   */
  public Object getValue(final String outId) {
    // The same value is returned for both OUT0 and OUT1, since outId is ignored.
    return data;
  }

  /**
   * The key has no inputs.
   *
   * @param inputId The id of the input.
   * @return returns the key ID.
   */
  public String getInputSource(final String inputId) {
    // The inputId is ignored; whatever input is asked about, the key itself is named as the
    // source.
    return getId();
  }

  /**
   * @return <code>null</code>
   * @see FunctionImpl#getType()
   */
  public String getType() {
    return null;
  }

  /**
   * Sets this.isChanged
   * @param outId Not used.
   * @see #isChange(String)
   */
  protected void setChange(final String outId, final boolean aIsChange) {
    // A single flag covers both outputs, so clearing it for one output clears it for the other.
    isChanged = aIsChange;
  }

  /**
   * Returns whether the value of this key has changed.
   *
   * @param outId Not used.
   */
  public boolean isChange(final String outId) {
    return isChanged;
  }
}
