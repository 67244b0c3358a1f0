/*
 * A system setting whose editor and Java type codes are both set to 16 and whose range is 0 to
 * 100, with a separate newValue field.
 */
package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.app.appmodel.SystemSettingsProvider;

public class EnergyProperty extends SystemSettingsProvider.SystemProperty {

    private Double newValue;
    
    public EnergyProperty(Object defaultValue) {
        super(defaultValue);
        setEditorType(16);
        setJavaType(16);
        // The float literals widen to the Doubles 0.0 and 100.0.
        setMin(new Double(0f));
        setMax(new Double(100f));
    }
    
    /**
     * This field is independent of the default value passed to the superclass and starts as null.
     */
    public void setNewValue(Double newVal) {
        newValue = newVal;
    }
    
    public Double getNewValue() {
        return newValue;
    }
}
