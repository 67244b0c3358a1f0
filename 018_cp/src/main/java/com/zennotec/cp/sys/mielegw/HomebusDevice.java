package com.zennotec.cp.sys.mielegw;

import java.util.Vector;

/**
 * Wraps a MieleAppliance with its info lines, actions and errors; the identity getters delegate to
 * the wrapped appliance.
 */
public class HomebusDevice {
	private MieleAppliance overveiwData;
	private Vector infoLines;       // Vector<InfoLine>
	private Vector actions;			// Vector<ActionInfo>
	private Vector errors;			// Vector<String>
    /**
     * Stays null until setModifications runs and goes back to null in clearModifications, so
     * callers can tell "not computed" from "computed and empty".
     */
    private Vector newInfoLines; // modified lines or null if modifications were not set
	
	public HomebusDevice(MieleAppliance overveiwData) {
		this.overveiwData = overveiwData;
		infoLines = new Vector();
		actions = new Vector(3);
		errors = new Vector(2);
        newInfoLines = null;
	}
	
	
	public int getDeviceClass() {
		return overveiwData.getDeviceClass();
	}
	
	public String getUID() {
		return overveiwData.getUID();
	}

	public String getName() {
		return overveiwData.getName();
	}
	
	public String getCuType() {
		return overveiwData.getCuType();
	}
	
	public String getCuId() {
		return overveiwData.getCuId();
	}
	
	
	/**
	 * @return the <code>MieleAppliance</code> this device was created from
	 */
	public MieleAppliance getOverveiwData() {
		return overveiwData;
	}
	
	
	public void addInfoLine(InfoLine info) {
		infoLines.addElement(info);
	}
	
	/**
	 * Returns the live internal Vector, not a copy, so changes made by callers affect this device
	 * and later diffs.
	 */
	public Vector getInfoLines() {
		return infoLines;
	}
	
	public void addActionInfo(ActionInfo action) {
		actions.addElement(action);
	}

	public Vector getActions() {
		return actions;
	}

	public Vector getErrors() {
		return errors;
	}
	
	public void addError(String error) {
		errors.addElement(error);
	}


	public String toString() {
		return overveiwData.toString();
	}


	/**
	 * Updates list of modified InfoLines in current object 
     * Therefore this object represents current live data while old object's infoLines were last seen
	 * @param old previous <code>HomebusDevice</code>
	 */
	public void setModifications(HomebusDevice old) {
		setModifications(old, null, null, null);
	}

	
	/**
	 * Updates list of modified lines; also includes unchanged popup lines that match specified values
	 * @param old previous  <code>HomebusDevice</code>
	 * @param currentName matches such InfoLine that has changed and matches current modification name
	 * @param currentType matches such InfoLine that has changed and matches current modification type
	 * @param currentGroup matches such InfoLine that has changed and matches current modification group
	 */
	public void setModifications(HomebusDevice old, String currentName, String currentType, String currentGroup) {
		// "popup" lines that were not present in old popup lines are detected as new
		newInfoLines = new Vector(2);
        // Only lines in the popup group are compared; lines in other groups never appear in the
        // result.
        Vector oldLines = old.getInfoLines(); // remember old info lines
        boolean isEventPopup = InfoLine.GROUP_POPUP.equals(currentGroup);
        for (int newPos = 0; newPos < infoLines.size(); newPos++) {
        	InfoLine newLine = (InfoLine) infoLines.elementAt(newPos);
        	if (InfoLine.GROUP_POPUP.equals(newLine.getGroup())) {
        		int oldPos;
        		// Linear search over old lines; for n new and m old lines this costs up to n*m
        		// comparisons.
        		for (oldPos = 0; oldPos < oldLines.size(); oldPos++) {
                	InfoLine oldLine = (InfoLine) oldLines.elementAt(oldPos);
        			if (InfoLine.GROUP_POPUP.equals(oldLine.getGroup())) {
            			// Matching is by type and name only, so a popup whose value changed still
            			// counts as "present"; it is reported only when it matches the current
            			// event.
            			if (isPopupEquals(newLine, oldLine)) {
            				// check for popup modifications that match current type (we need to update status bar times & temps)
            				if (isEventPopup && newLine.getType().equals(currentType) && newLine.getName().equals(currentName)) {
            					newInfoLines.addElement(newLine);
            				}
            				// Stops at the first old popup with the same type and name, so
            				// duplicates in the old list do not add the line twice.
            				break;
            			}
            		}
        		}
        		// this popup wasn't present in old popup lines
                if (oldPos >= oldLines.size()) {
                	// we have an updated "popup" line, just add this line as new
            		newInfoLines.addElement(newLine);
                }
            }
        }
	}

    /**
     * The result is false whenever the first line's type or name is null, so such popups never
     * match and are always reported as new.
     */
    private static boolean isPopupEquals(InfoLine firstLine, InfoLine lastLine) {
    	return firstLine.getType() != null && firstLine.getType().equals(lastLine.getType()) &&
               firstLine.getName() != null && firstLine.getName().equals(lastLine.getName()); 
    }	
    
    public void clearModifications() {
    	newInfoLines = null;
    }
    
    
    /**
     * Gives the modified lines found by setModifications()<br>
     * Or returns null if modifications were not set or were cleared
     * @return <code>Vector<InfoLine></code> or null 
     */
    public Vector getNewInfoLines() {
    	return newInfoLines;
    }
	
}
