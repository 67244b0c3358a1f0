/*
 * Holds the state of one function: a fixed datapoint id and scene flag from the constructor, plus
 * a name, value, KNX address, mapping key and scene node and unique ids set later through setters.
 * A function counts as taught once a mapping key is set. getValueAsString turns the held value
 * into display text, and toString reuses it.
 */
package com.zennotec.cp.app.irda;

import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPObject;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.cp.sys.utils.DateUtils;

public class IRFunction {

	/**
	 * Private members
	 */
	
	private int id;
	private String name;
	private Object value;
	private String knxAddress;
	private String mappingKey;
	private boolean isScene = false;
	private int sceneNodeId;
	private String sceneUniqueId;
	
	/**
	 * Constructor
	 * 
	 * @param dpId
	 * @param isScene
	 */
	public IRFunction(final int dpId, final boolean isScene) {
		this.id = dpId;
		this.isScene = isScene;
	}

	/*************************************************************************
	 * 
	 * 	public functions
	 * 
	 *************************************************************************/

	public boolean isScene() {
		return isScene;
	}
	
	public int getId() {
		return id;
	}

	public int getSceneNodeId() {
		return sceneNodeId;
	}

	public void setSceneNodeId(int sceneNodeId) {
		this.sceneNodeId = sceneNodeId;
	}

	public String getSceneUniqueId() {
		return sceneUniqueId;
	}

	public void setSceneUniqueId(String sceneUniqueId) {
		this.sceneUniqueId = sceneUniqueId;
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
	
	public boolean isTaught() {
		// Only the mapping key decides this, so setMappingKey(null) marks the function untaught
		// again.
		return (mappingKey != null);
	}
	
	public Object getValue() {
		return value;
	}
	
	public String getValueAsString() {
		if (value != null) {
			if (value instanceof DPObject) {
				// access the value as DPObject
				if (value instanceof DPDate) {
					DPDate dpDate = (DPDate) value;
					return DateUtils.localizeDate(dpDate.getDay(), dpDate.getMonth(), dpDate.getYear(), false, 0);									// day, month, year
				} else if (value instanceof DPTime) {
					DPTime dpTime = (DPTime) value;
					return DateUtils.getTimeValue(dpTime.getHours(), dpTime.getMinutes(), dpTime.getSeconds());						// hours, minutes, seconds
				} else {
					return ((DPObject)value).getAsString();
				}
			}
			// Values that are not DPObjects, such as plain strings or numbers, fall back to
			// toString.
			return value.toString();
		}
		// A null value yields null, which toString then prints as "null".
		return null;
	}
	
	public String getMappingKey() {
		return mappingKey;
	}

	public void setName(String newName) {
		this.name = newName;
	}

	public void setValue(Object object) {
		this.value = object;
	}

	public void setMappingKey(String otherKey) {
		this.mappingKey = otherKey;
	}

	public String toString() {
		// The scene unique id is appended only for scenes; an unset name or key prints as "null".
		return super.toString() + " id: " + id + " '" + name + "', key: " + mappingKey + ", value: " + getValueAsString() + (isScene ? ", scene: " + sceneUniqueId : "");
	}
}
