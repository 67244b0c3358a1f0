// Stand-in for the project editor's (host program) MetaDataEvent: a note or property of an object
// was opened or changed.
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

public class MetaDataEvent {
	public enum Type { NOTE_EDITED_EVENT, NOTE_OPEN_EVENT, PROPERTY_CHANGED_EVENT }

	public enum Source { PD, NOTE }

	private final Type type;
	private final IObject updated;
	private final Object source;
	private final Source sourceType;
	private final int id;

	public MetaDataEvent(Type type, IObject updated, Object note) {
		this(type, updated, note, -1);
	}

	public MetaDataEvent(Type type, IObject updated, Object note, int id) {
		this.type = type;
		this.updated = updated;
		this.source = note;
		this.sourceType = Source.NOTE;
		this.id = id;
	}

	public MetaDataEvent(IObject updated, PropertyDescriptor pd) {
		this.type = Type.PROPERTY_CHANGED_EVENT;
		this.updated = updated;
		this.source = pd;
		this.sourceType = Source.PD;
		this.id = -1;
	}

	public Type getType() {
		return type;
	}

	public IObject getUpdated() {
		return updated;
	}

	public Object getSource() {
		return source;
	}

	public Source getSourceType() {
		return sourceType;
	}

	public int getID() {
		return id;
	}
}
