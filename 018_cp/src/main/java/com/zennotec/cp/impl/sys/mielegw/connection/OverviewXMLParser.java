package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;

/**
 * XML tag recognizer for retrieving overview information from G@teway.
 * The root tag is expected to be <code>DEVICES</code>, each child describing
 * one device.
 */
public class OverviewXMLParser implements TagListener {
	/** 
	 * The array of HomebusDevice(s) currently available
	 */
	HomebusDevice[] devices;

	/**
	 * Returns the parsed Homebus devices
	 * 
	 * @return the Homebus devices
	 */
	public HomebusDevice[] getDevices() {
		return devices;
	}

	// implements TagListener
	public void useTag(TagClass tag) throws IllegalArgumentException {

		// Parse out the TagClass hierarchy
		if (!tag.getName().equals("DEVICES")) {
			throw new IllegalArgumentException(
					"invalid XML, expecting tag 'DEVICES' but found "
							+ tag.getName());
		}

		// loop over the device tags and create the structure
		int size = tag.size();
		// One device is created per child tag, with no filtering by tag name, so every child must
		// be a valid device tag.
		devices = new HomebusDevice[size];

		for (int i = 0; i < size; i++) {
			TagClass deviceTag = tag.getTagAt(i);
			// Any device that fails to parse aborts the whole overview, and devices keeps a partly
			// filled array.
			devices[i] = new HomebusDevice(deviceTag);
		}
	}
}
