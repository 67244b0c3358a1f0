package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;

/**
 * XML tag recognizer for retrieving detailed device information from the
 * G@teway. The root tag is expected to be <code>device</code>.
 */
public class DetailsXMLParser implements TagListener {
	/** the associated <em>HomebusDevice</em> instance */
	private final HomebusDevice homebusDevice;
	/** the detailed information for the device */
	private DetailedInfo detailsInfo;

	/**
	 * Constructor
	 * 
	 * @param device
	 *            the <em>HomebusDevice</em> instance to which this parser is
	 *            associated
	 */
	public DetailsXMLParser(HomebusDevice device) {
		this.homebusDevice = device;
	}

	// implements TagListener
	public void useTag(TagClass tag) throws IllegalArgumentException {
		// Parse out the TagClass hierarchy
		if (!tag.getName().equals("device")) {
			// Only a "device" root tag is accepted. Until useTag succeeds, getDetailedInfo returns
			// null.
			throw new IllegalArgumentException(
					"invalid XML, expecting tag 'device' but found "
							+ tag.getName());
		}
		// Each call replaces the previous result, so only the last accepted root tag is kept.
		detailsInfo = new DetailedInfo(homebusDevice, tag);
	}

	/**
	 * Returns the detailed information for the homebus device.
	 * 
	 * @return the detailed information object
	 */
	public DetailedInfo getDetailedInfo() {
		return detailsInfo;
	}
}
