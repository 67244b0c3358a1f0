/*
 * Holds the state of one remote-control function: a fixed ID and scene flag, plus name, value, KNX
 * address, mapping key and scene identifiers set later through setters. A function counts as
 * taught when it has a mapping key, and getValueAsString turns the stored value into display text
 * by its type.
 */
package com.zennotec.cp.app.irda.impl;

import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPObject;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.DateUtils;

/**
 * Function of an infrared remote control.
 *
 */
public class IRFunction {
    
    private int             id;
    private String          name;
    private Object          value;
    private String          knxAddress;
    private String          mappingKey;
    // indicates whether this function represents a scene.
    private boolean         isScene = false;    
    private int             sceneNodeId;
    private String      sceneUniqueId;
    
    /**
     * Only the ID and the scene flag are set here; every other field starts as null or zero.
     */
    public IRFunction(int id, boolean isScene) {
        this.id = id;
        this.isScene = isScene;
    }
    
    public boolean isScene() {
        return this.isScene;
    }
    
    public int getId() { 
        return id;
    }
    
    public int getSceneNodeId() {
        return this.sceneNodeId;
    }
    
    public void setSceneNodeId(int sceneNodeId) {
        this.sceneNodeId = sceneNodeId;
    }
    
    public String getSceneUniqueId() {
        return this.sceneUniqueId;
    }
    
    public void setSceneUniqueId(String scene) {
        this.sceneUniqueId = scene;
    }
    
    public String getName() {
        return name;
    }
    
    public String getKnxAddress() {
        return this.knxAddress;
    }
    
    public void setKnxAddress(String address) {
        this.knxAddress = address;
    }
    
    /**
     * Passing null to setMappingKey makes the function untaught again.
     */
    public boolean isTaught() {
        return this.mappingKey != null;
    }
       
    public Object getValue() {
        return value;
    }
    
    public String getValueAsString() {
        // A function with no value yields null, not an empty string.
        if (this.value == null) return null;
        
        // DPDate and DPTime are tested before the general DPObject case, so dates and times go
        // through DateUtils instead of getAsString.
        if (this.value instanceof DPObject) {
            if (this.value instanceof DPDate) {
                DPDate dpDate = (DPDate)this.value;
                return DateUtils.localizeDate(dpDate.getDay(), dpDate.getMonth(), dpDate.getYear(), false, 0);                
            } else if (this.value instanceof DPTime) {
               DPTime time = (DPTime)this.value;
                return DateUtils.getTimeValue(time.getHours(), time.getMinutes(), time.getSeconds());                
            } else {                
                return ((DPObject)this.value).getAsString();
            }
        }
        return this.value.toString(); 
    }
    
    public String getMappingKey() {
        return mappingKey;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setValue(Object value) {        
        this.value = value; 
    }
    
    public void setMappingKey(String key) {
        this.mappingKey = key;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer().append(super.toString());
        sb.append(" id: ").append(this.id).append(" '").append(this.name).append("', key: ").append(this.mappingKey);
        sb.append(", value: ").append(getValueAsString());
        // The scene unique ID appears only for functions created as scenes.
        sb.append(this.isScene ? (", scene: " + sceneUniqueId) : "");
        return sb.toString();
    }
}
