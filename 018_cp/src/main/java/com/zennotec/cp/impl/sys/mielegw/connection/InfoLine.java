package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zalnoren.util.xml.TagClass;

/**
 * Class for storing an informational line (key).
 */
public class InfoLine {
	/** the line name */
	private String name;
	/** the line value */
	private String value;
	/** the line group */
	private String group;
	/** the line type */
	private String type;
	/** the line line */
	private String line;
	/** indicates whether it is a "fake" (generic purpose) line */
	private boolean fake = false;

	/**
	 * Constructor.
	 * 
	 * @param keyTag
	 *            the <em>TagClass</em> holding the key configuration
	 *            information obtained from parsing the XML
	 * @throws IllegalArgumentException
	 *             on error in the XML format
	 */
	public InfoLine(TagClass keyTag) throws IllegalArgumentException {
		String str;

		// get the line name
		str = keyTag.getAttribute("name");
		// Name and value are required. Group, type and line stay null when their attributes are
		// absent.
		if (str == null) {
			throw new IllegalArgumentException(
					"Cannot find the name for XML tag " + keyTag.getName());
		}
		name = str;

		// get the line value
		str = keyTag.getAttribute("value");
		if (str == null) {
			throw new IllegalArgumentException(
					"Cannot find the value for XML tag " + keyTag.getName());
		}
		value = str;

		// get the line group (if present)
		str = keyTag.getAttribute("group");
		if (str != null) {
			group = str;
		}

		// get the line type (if present)
		str = keyTag.getAttribute("type");
		if (str != null) {
			type = str;
		}

		// get the line line - if present
		str = keyTag.getAttribute("line");
		if (str != null) {
			line = str;
		}
	}

	/**
	 * Constructor for generic purpose or filler.
	 * 
	 * @param line
	 *            the line number
	 */
	public InfoLine(int line) {
		// A filler line has empty name and value and only a line number. For example, InfoLine(4)
		// gives line "4", and group and type stay null.
		fake = true;
		name = "";
		value = "";
		this.line = String.valueOf(line);
	}

	/**
	 * Returns a boolean indicating whether this is a fake line or a real one.
	 * 
	 * @return the fake indicator
	 */
	public boolean isFake() {
		return fake;
	}

	/**
	 * Returns the line name.
	 * 
	 * @return the string containing the line name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the line value.
	 * 
	 * @return the string containing the line value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the line group.
	 * 
	 * @return the string containing the line group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Returns the line type.
	 * 
	 * @return the string containing the line type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the line line
	 * 
	 * @return the string containing the line line
	 */
	public String getLine() {
		return line;
	}

	/**
	 * Converts the object to string.
	 * 
	 * @return the string corresponding to the object
	 */
	public String toString() {
		// The name=value pair is always printed, even for a filler line, which prints as "Info: ="
		// followed by its line.
		StringBuffer b = new StringBuffer("Info: ");
		b.append(name).append('=').append(value);
		if (group != null) {
			b.append("; group=").append(group);
		}
		if (type != null) {
			b.append("; type=").append(type);
		}
		if (line != null) {
			b.append("; line=").append(line);
		}
		return b.toString();
	}
}
