// Stand-in for the project editor's (host program) IObject: an object of a project (panel, screen,
// container, application, operation), its children, editor properties and validity.
package com.zennotec.ipp.core.objects;

import java.util.Map;
import java.util.Vector;

public interface IObject {
	enum Type { PROJECT, PANEL, CONTAINER, SCREEN, APPLICATION, OPERATION }

	String getName();

	Type getType();

	String getSubType();

	IObject getParent();

	Vector<IObject> getChildren();

	boolean isCrossReference();

	Object getIppProperty(String key);

	void setIppProperty(String key, Object value);

	Map<String, Object> getIppProperties();

	Status isValid();
}
