// Stand-in for the project editor's (host program) PropertyDescriptor: the meta data of one
// configuration property, its id and localized label.
package com.zennotec.ipp.core.properties;

public class PropertyDescriptor {
	private final String id;
	private final String label;

	public PropertyDescriptor(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
