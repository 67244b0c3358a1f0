package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.XMLReader;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * A utility class for holding Homebus status information as returned from the
 * G@teway in response to requests.
 * <p>
 * It also provides functionality for printing a human readable representation.
 */
public class HomebusDevice {
	int devClass;
	String uid;
	String name;
	String type;
	int state;
	String additionalName;
	String roomId;
	String roomLevel;
	String detailsURL;
	// The information lines about the device
	Vector infoLines;

	// the CUType and CUId of the device
	String cuType;
	String cuId;

	/**
	 * Constructor.
	 * 
	 * @param deviceTag
	 *            the <em>TagClass</em> holding the device configuration
	 *            information obtained from parsing the XML
	 * @throws IllegalArgumentException
	 *             on error in the XML format
	 */
	public HomebusDevice(TagClass deviceTag) throws IllegalArgumentException {
		updateData(deviceTag);
	}

	/**
	 * Update the device data.
	 * 
	 * @param deviceTag
	 *            the <em>TagClass</em> holding the device configuration
	 *            information obtained from parsing the XML
	 * @throws IllegalArgumentException
	 *             on error in the XML format
	 */
	public void updateData(TagClass deviceTag) throws IllegalArgumentException {
		// clear out the data
		devClass = -1;
		// Every field is reset first, so a tag missing from this update leaves a default behind,
		// not the previous device's value. The default is -1 for class, 0 for state and null for
		// the strings.
		uid = null;
		name = null;
		type = null;
		state = 0;
		additionalName = null;
		roomId = null;
		roomLevel = null;
		detailsURL = null;
		infoLines = null;

		// loop over the device tags and create the structure
		int size = deviceTag.size();
		for (int i = 0; i < size; i++) {
			// read data from the tag
			TagClass tag = deviceTag.getTagAt(i);
			String tagName = tag.getName();
			if (tagName.equalsIgnoreCase("class")) {
				// A non-numeric class or state content throws NumberFormatException, which is not
				// caught here.
				devClass = Integer.parseInt(tag.getContent());
			} else if (tagName.equalsIgnoreCase("UID")) {
				uid = tag.getContent();
			} else if (tagName.equalsIgnoreCase("type")) {
				type = tag.getContent();
			} else if (tagName.equalsIgnoreCase("name")) {
				name = tag.getContent();
			} else if (tagName.equalsIgnoreCase("state")) {
				state = Integer.parseInt(tag.getContent());
			} else if (tagName.equalsIgnoreCase("additionalName")) {
				// additionalName becomes an empty string when the tag exists but has no content.
				// It stays null only when the tag is absent.
				if (tag.getContent() != null) {
					additionalName = tag.getContent();
				} else {
					// the tag has no content - use an empty name
					additionalName = "";
				}
			} else if (tagName.equalsIgnoreCase("room")) {
				// get the room data from the attributes
				String val;
				val = tag.getAttribute("id");
				if (val != null) {
					roomId = val;
					// The literal text "null" in the attribute is treated the same as a missing
					// attribute.
					if (roomId != null && roomId.equals("null")) {
						roomId = null;
					}
				}
				val = tag.getAttribute("level");
				if (val != null) {
					roomLevel = val;
					if (roomLevel != null && roomLevel.equals("null")) {
						roomLevel = null;
					}
				}
			} else if (tagName.equalsIgnoreCase("information")) {
				infoLines = new Vector(3);
				int infoSize = tag.size();
				for (int j = 0; j < infoSize; j++) {
					TagClass infoKeyTag = tag.getTagAt(j);
					if (infoKeyTag.getName().equals("key")) {
						infoLines.addElement(new InfoLine(infoKeyTag));
					}
				}
			} else if (tagName.equalsIgnoreCase("actions")) {
				int actionsSize = tag.size();
				for (int j = 0; j < actionsSize; j++) {
					TagClass actionTag = tag.getTagAt(j);
					// Only the first "action" tag's URL is kept as the details URL; any later
					// actions are ignored.
					if (actionTag.getName().equalsIgnoreCase("action")) {
						detailsURL = actionTag.getAttribute("URL");
						break;
					}
				}
			}
		}

		// extract the CUTYpe and CUId from the device
		extractCuInfo();
	}

	/**
	 * Extracts the CUType and CUId parameters from the details URL.
	 */
	private void extractCuInfo() {
		// The details URL must contain "type=" followed later by "&", and must also contain "id=".
		// Otherwise indexOf returns -1 and substring throws, and a null detailsURL throws as well.
		// Example: "...?type=3&id=77" gives cuType "3" and cuId "77".
		int typeIndex = detailsURL.indexOf("type=");
		int nextAmp = detailsURL.indexOf("&", typeIndex);
		cuType = detailsURL.substring(typeIndex + 5, nextAmp);

		// The first "id=" in the whole URL is used, and cuId runs to the end of the string.
		int idIndex = detailsURL.indexOf("id=");
		cuId = detailsURL.substring(idIndex + 3);
	}

	/**
	 * Copy the values of another device data.
	 * 
	 * @param otherDev
	 *            the object to copy data from
	 */
	public void copyFrom(HomebusDevice otherDev) {
		// cuType and cuId are not copied, and infoLines is shared with the other device, not
		// duplicated.
		devClass = otherDev.devClass;
		uid = otherDev.uid;
		name = otherDev.name;
		type = otherDev.type;
		state = otherDev.state;
		additionalName = otherDev.additionalName;
		roomId = otherDev.roomId;
		roomLevel = otherDev.roomLevel;
		detailsURL = otherDev.detailsURL;
		infoLines = otherDev.infoLines;
	}

	/**
	 * Returns the device class (integer)
	 * 
	 * @return the device class
	 */
	public int getDevClass() {
		return devClass;
	}

	/**
	 * Returns the device UID.
	 * 
	 * @return device UID
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Returns the device name.
	 * 
	 * @return the device name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the device type.
	 * 
	 * @return the device type string
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the device state.
	 * 
	 * @return the device state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Returns the device additional name
	 * 
	 * @return the device additional name
	 */
	public String getAdditionalName() {
		return additionalName;
	}

	/**
	 * Returns the id of the room
	 * 
	 * @return the string representation of the room id
	 */
	public String getRoomId() {
		return roomId;
	}

	/**
	 * Returns the level of the room
	 * 
	 * @return the string representation of the room level
	 */
	public String getRoomLevel() {
		return roomLevel;
	}

	/**
	 * Returns the device details URL.
	 * 
	 * @return the device details URL
	 */
	public String getDetailsURL() {
		return detailsURL;
	}

	/**
	 * Returns the device general information lines.
	 * 
	 * @return the vector of information lines (of type <em>InfoLine</em>).
	 */
	public Vector getGeneralInfo() {
		return infoLines;
	}

	/**
	 * Returns the device CU Type.
	 * 
	 * @return the device CU Type.
	 */
	public String getCuType() {
		return cuType;
	}

	/**
	 * Returns the device CU Id.
	 * 
	 * @return the device CU Id.
	 */
	public String getCuId() {
		return cuId;
	}

	/**
	 * Returns a boolean indicating whether this instance corresponds to the
	 * same device as specified by the arguments
	 * 
	 * @param cuType
	 *            the CUType for the device in question
	 * @param cuId
	 *            the CUID for the device in question
	 * @return a boolean indication whether this instance corresponds to the
	 *         same device as specified by the arguments
	 */
	public boolean isSameDevice(String cuType, String cuId) {
		// This throws if the cuType or cuId of this instance was never set.
		return this.cuType.equals(cuType) && this.cuId.equals(cuId);
	}

	/**
	 * Returns the detailed information for the device.
	 * 
	 * @return the <em>DetailedInfo</em> for the device
	 * @throws Exception on error
	 */
	public DetailedInfo getDetailedInfo() throws Exception {
		// get the details URL
		URL conn = new URL(detailsURL);
		// The stream is passed to the reader and not closed here.
		InputStream detailsStream = conn.openStream();

		// parse the stuff
		DetailsXMLParser detailsParser = new DetailsXMLParser(this);
		// The parser's result is null if the reader never delivers a root tag.
		XMLReader.read(detailsStream, detailsParser, 1);

		// return the info
		return detailsParser.getDetailedInfo();
	}

	/**
	 * Returns a string representation of the instance fully populated as the
	 * DEVICES xml document specifies.
	 * 
	 * @return the string representation of the instance
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("[Homebus Device Start]\n");
		b.append("  Device Class: ").append(devClass).append('\n');
		b.append("  UID: ").append(uid).append('\n');
		b.append("  Device Name: ").append(name).append('\n');
		b.append("  Device Type: ").append(type).append('\n');
		b.append("  Device State: ").append(state).append('\n');
		if (additionalName != null) {
			b.append("  Additional Name: ").append(additionalName).append('\n');
		}
		if (roomId != null) {
			b.append("  Room ID: ").append(roomId).append('\n');
		}
		if (roomLevel != null) {
			b.append("  Room Level: ").append(roomLevel).append('\n');
		}
		b.append("  Device URL: ").append(detailsURL).append('\n');
		if (infoLines != null && infoLines.size() > 0) {
			for (int i = 0; i < infoLines.size(); i++) {
				InfoLine line = (InfoLine) infoLines.elementAt(i);
				b.append("  ");
				b.append(line.getName());
				b.append(": ");
				b.append(line.getValue());
				b.append('\n');
			}
		}

		b.append("[Homebus Device End]\n\n");
		return b.toString();
	}
}
