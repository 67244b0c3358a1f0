// Stand-in for the project editor's (host program) PropertyDescriptorGroup: the property
// descriptors of one object type.
package com.zennotec.ipp.core.properties;

import java.util.ArrayList;
import java.util.List;

public class PropertyDescriptorGroup extends PropertyDescriptor {
	private final List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();

	public PropertyDescriptorGroup(String id, String label) {
		super(id, label);
	}

	public List<PropertyDescriptor> getDescriptors() {
		return descriptors;
	}
}
