package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zalnoren.util.xml.TagClass;

import java.util.Vector;

/**
 * Class for storing information about a device action
 */
public class ActionInfo {
	/** the action name */
	private String name;
	/** the action url */
	private String url;
	/** the string indication the action group */
	private String group;
	/** the action type */
	private String type;
	/** the action line */
	private String line;
	/** the vector of action parameters */
	private Vector parameters;

	/**
	 * Constructor.
	 * 
	 * @param actionTag
	 *            the action <em>TagClass</em> extracted from the XML
	 * @throws IllegalArgumentException
	 *             on data format error
	 */
	public ActionInfo(TagClass actionTag) throws IllegalArgumentException {
		// Name and URL are required and throw before any optional attribute is read. Group, type
		// and line stay null when they are absent.
		String str;

		// get the action name
		str = actionTag.getAttribute("name");
		if (str == null) {
			throw new IllegalArgumentException("Missing action name: "
					+ actionTag);
		}
		name = str;

		// get the action URL
		str = actionTag.getAttribute("URL");
		if (str == null) {
			throw new IllegalArgumentException("Missing action url: "
					+ actionTag);
		}
		url = str;

		// cut off the trailing "p1" parameter part of the URL, if any
		int p1Index = url.lastIndexOf("p1");
		if (p1Index > 0) {
			url = url.substring(0, p1Index);
		}

		// get the action group (if present)
		str = actionTag.getAttribute("group");
		if (str != null) {
			group = str;
		}

		// get the action type (if present)
		str = actionTag.getAttribute("type");
		if (str != null) {
			type = str;
		}

		// get the action line (if present)
		str = actionTag.getAttribute("line");
		if (str != null) {
			line = str;
		}

		// parse the parameters
		TagClass paramsTag = actionTag.getTagAt(0);
		// Only the first child tag is checked for "params"; params in any later position are
		// ignored.
		if (paramsTag != null && paramsTag.getName().equals("params")) {
			int size = paramsTag.size();
			for (int i = 0; i < size; i++) {
				TagClass paramTag = paramsTag.getTagAt(i);
				if (paramTag.getName().equals("var")) {
					// Each "var" tag is expected to have a "name" tag as its first child, whose
					// own first child holds the text. A "var" tag with no children would fail
					// here.
					paramTag = paramTag.getTagAt(0);
					if (paramTag.getName().equals("name")) {
						if (parameters == null) {
							// The vector is created lazily, so getParameters returns null, not an
							// empty vector, when the action declares no named parameters.
							parameters = new Vector(2);
						}
						parameters.addElement(paramTag.getTagAt(0)
								.getContent());
					}
				}
			}

		}
	}

	/**
	 * Returns the action name.
	 * 
	 * @return the string containing the action name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the action URL.
	 * 
	 * @return the string containing the action URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the action group.
	 * 
	 * @return the string containing the action group
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Returns the action type.
	 * 
	 * @return the string containing the action type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the action line.
	 * 
	 * @return the string containing the action line
	 */
	public String getLine() {
		return line;
	}

	/**
	 * Returns the action parameter names.
	 * 
	 * @return the vector of parameter names or null if there are no parameters
	 */
	public Vector getParameters() {
		return parameters;
	}

	/**
	 * Converts the object to string.
	 * 
	 * @return the string corresponding to the object
	 */
	public String toString() {
		// The name and url are always printed, while group, type and line are printed only when
		// set.
		StringBuffer b = new StringBuffer("Action: name=" + name);
		b.append("; url=").append(url);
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
