// Stand-in for the project editor's (host program) IObjectEvent: a change of an object for the
// editor's views.
package com.zennotec.ipp.core.objects;

public class IObjectEvent {
	public enum Type { CF_REPAINT_REQUEST }

	private final IObject source;
	private final Type type;
	private final Object oldValue;
	private final Object newValue;

	public IObjectEvent(IObject source, Type type, Object oldValue, Object newValue) {
		this.source = source;
		this.type = type;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public IObject getSource() {
		return source;
	}

	public Type getType() {
		return type;
	}
}
