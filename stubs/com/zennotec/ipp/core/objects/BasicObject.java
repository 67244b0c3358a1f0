// Stand-in for the project editor's (host program) common object of a project: name, type, parent,
// children, editor properties, and the object a cross reference points to.
package com.zennotec.ipp.core.objects;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class BasicObject implements IObject {
	private String name;
	private final Type type;
	private final String subType;
	private IObject parent;
	private final Vector<IObject> children = new Vector<IObject>();
	private final Hashtable<String, Object> ippProperties = new Hashtable<String, Object>();
	private IObject reference;

	public BasicObject(IObject parent, String name, Type type, String subType) {
		this.name = name;
		this.type = type;
		this.subType = subType;
		this.parent = parent;
		if (parent != null)
			parent.getChildren().add(this);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public IObject getParent() {
		return parent;
	}

	public Vector<IObject> getChildren() {
		return children;
	}

	public IObject getReference() {
		return reference;
	}

	public void setReference(IObject reference) {
		this.reference = reference;
	}

	public boolean isCrossReference() {
		return reference != null;
	}

	public Object getIppProperty(String key) {
		return ippProperties.get(key);
	}

	public void setIppProperty(String key, Object value) {
		if (value == null)
			ippProperties.remove(key);
		else
			ippProperties.put(key, value);
	}

	public Map<String, Object> getIppProperties() {
		return ippProperties;
	}

	public Status isValid() {
		return Status.OK_STATUS;
	}

	public IObject getRoot(IObject o) {
		while (o.getParent() != null)
			o = o.getParent();
		return o;
	}
}
