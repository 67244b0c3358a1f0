// Stand-in for the project editor's (host program) ActionRegistry: the editor's current actions by
// type, and the selection listeners of its editors.
package com.zennotec.ipp.core.actions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ActionRegistry {
	private static final Map<Class<?>, Object> ACTIONS = new ConcurrentHashMap<Class<?>, Object>();
	private static final Map<Control, List<SelectionListener>> LISTENERS = new ConcurrentHashMap<Control, List<SelectionListener>>();

	public static void setCurrentAction(Class<?> type, Object action) {
		ACTIONS.put(type, action);
	}

	public static Object getCurrentAction(Class<?> type) {
		return ACTIONS.get(type);
	}

	public static void addSelectionListener(Control c, SelectionListener l) {
		LISTENERS.computeIfAbsent(c, k -> new CopyOnWriteArrayList<SelectionListener>()).add(l);
	}

	/** The editor's menus follow its actions; this stand-in has no menus. */
	public static void updateEditActions() {
	}

	public static Control getFocusedControl() {
		Display d = Display.getCurrent();
		return d == null ? null : d.getFocusControl();
	}
}
