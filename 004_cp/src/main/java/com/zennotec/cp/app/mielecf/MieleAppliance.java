/*
 * Plain data holder for one appliance: name, type, id, state text and code, plus vectors of
 * properties, actions and errors.
 */
package com.zennotec.cp.app.mielecf;

import java.util.Vector;

public class MieleAppliance
{
    public String name;
    public String deviceType;
    public String deviceID;
    public String stateText;
    public int stateCode;
    public Vector props = new Vector(10);
    public Vector actions = new Vector(5);
    public Vector errors = new Vector(2);
}
