package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zalnoren.util.xml.TagClass;

import java.util.Vector;

/**
 * Class for storing detailed info retrieved for a particular
 * homebus device.
 */
public class DetailedInfo {
	/** the actual device this details belong to */
	private HomebusDevice device;
	/** the lines of information */
	private Vector infoLines;
	/** the lines of actions */
	private Vector actions;
	
	/**
	 * Constructor.
	 * 
	 * @param dev the device
	 * @param infoRoot the root of the <em>TagClass</em> structure
	 * @throws IllegalArgumentException on error in xml format
	 */		
	public DetailedInfo(HomebusDevice dev, TagClass infoRoot)
		throws IllegalArgumentException {
		
		// save the device
		device = dev;
		
		// Both vectors always exist, even if the XML has no "information" or "actions" tag, so
		// callers get empty vectors, never null.
		infoLines = new Vector(3);
		actions = new Vector(2);

		// parse the info tag
		int size = infoRoot.size();
		for (int i = 0; i < size; i++) {
			TagClass infoTag = infoRoot.getTagAt(i);
			// Tags other than "information" and "actions" are skipped. A malformed key or action
			// throws IllegalArgumentException out of the constructor.
			if (infoTag.getName().equals("information")) {
				int infoSize = infoTag.size();
				for (int j = 0; j < infoSize; j++) {
					TagClass infoKeyTag = infoTag.getTagAt(j);
					if (infoKeyTag.getName().equals("key")) {
						infoLines.addElement(new InfoLine(infoKeyTag));
					}
				}
			} else if (infoTag.getName().equals("actions")) {
				int actionsSize = infoTag.size();
				for (int j = 0; j < actionsSize; j++) {
					TagClass actionTag = infoTag.getTagAt(j);
					if (actionTag.getName().equals("action")) {
						actions.addElement(new ActionInfo(actionTag));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the actual device object corresponding to the details.
	 * 
	 * @return the device object
	 */
	public HomebusDevice getDevice() {
		return device;
	}

	/**
	 * Returns the detailed device information lines
	 * 
	 * @return the vector of <em>InfoLine</em> objects
	 */
	public Vector getInfoLines() {
		return infoLines;
	}
	
	/**
	 * Returns the device actions along with their associated
	 * information.
	 * 
	 * @return the vector of <em>ActionInfo</em> objects
	 */
	public Vector getActions() {
		return actions;
	}	
}
