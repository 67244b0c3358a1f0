package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.additional.flag.Flag;
import com.zennotec.cp.app.gui.additional.flag.TemporaryApplicationFlag;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.EventInteractionGUI;
import com.zennotec.cp.app.guimodel.EventInteractionListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class implements the <code>EventInteractionGUI</code> interface.
 * See {@link com.zennotec.cp.app.guimodel.EventInteractionGUI
 * EventInteractionGUI}
 * for a description of this class. This class is using the flag pattern to
 * represent the application component <i>graphically for other applications</i>.
 * Even though several services (or applications) may 
 * advertise themselves as event
 * interaction applications it is not known which one(s) will be actually shown on the flag
 * stack. For that reason the <code>getUI</code> method
 * returns <code>null</code>.
 *
 * @see com.zennotec.cp.app.guimodel.EventInteractionGUI
 * 
 */
public class DefaultEventInteractionGUI implements EventInteractionGUI {

	/** The list of already registered event interaction listeners. */
	private List listeners = new LinkedList();

	/** The flag representing this event interaction application. */
	private Flag flag;

	/**
	 * Creates an instance of this <code>DefaultEventInteractionGUI</code> class and
	 * initializes its <code>Flag</code>.
	 *
	 * @param title - the title of the flag
	 */
	public DefaultEventInteractionGUI(final String title) {
		flag = new TemporaryApplicationFlag(title);
		// The flag's short releases are the only source of user actions forwarded to the
		// listeners.
		flag.setKActionListener(new KActionAdapter() {

			public void releasedShort(final KAction action) {
				// action type 6 fires event id 1, action type 7 fires event id -1
				final int type = action.getActionType();
				// Any other action type is ignored.
				if (type == KAction.ACTION_PUSH_LEFT) {
					fireEventListeners(1);
				} else if (type == KAction.ACTION_PUSH_RIGHT) {
					fireEventListeners(-1);
				}
			}
		});
	}

	/**
	 * Returns always <code>null</code>. See Class Comment above.
	 *
	 * @return <code>null</code> always
	 */
	public KComponent getUI() {
		return null;
	}

	/**
	 * Returns the <code>Flag</code> representing this event interaction
	 * GUI application.
	 *
	 * @return the Flag of this application
	 */
	public Flag getFlag() {
		return flag;
	}

	/**
	 * Registers the specified <code>EventInteractionListener</code> to
	 * receive user event interaction actions.
	 *
	 * @param listener - the <code>EventInteractionListener</code> to be added
	 */
	public void addEventInteractionListener(
			final EventInteractionListener listener) {
		// Duplicates are skipped so that each listener is called once per action; equality follows
		// the listener's equals method.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * Unregisters the specified <code>EventInteractionListener</code> for
	 * receiving user event interaction actions.
	 *
	 * @param listener - the <code>EventInteractionListener</code> to be removed
	 */
	public void removeEventInteractionListener(
			final EventInteractionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fire the corresponding method in all registered
	 * <code>EventInteractionListener</code>s.
	 */
	final void fireEventListeners(final int action) {
		// The null check covers actions arriving after deactivate() has set the list to null; add
		// and remove have no such check and fail after deactivation.
		if (listeners != null) {
			final Iterator it = new LinkedList(listeners).iterator();
			while (it.hasNext()) {
				final EventInteractionListener listener =
						(EventInteractionListener) it.next();
				listener.userActionPerformed(action);
			}
		}
	}

	/**
	 * Called by the application when the application get deactivated
	 * by the user. The implementation in this class resets
	 * all data to be able to continue in a well known state.
	 */
	public void deactivate() {

		// clean up listeners
		if (listeners != null) {
			listeners.clear();
			// The list is set to null rather than replaced, so this object cannot be reused after
			// deactivation.
			listeners = null;
		}

		// destroy flag
		((KComponent) flag).destroy();
		// The flag is destroyed before the reference is cleared; deactivate() must run only once,
		// since a second call would cast and destroy a null flag.
		flag = null;
	}
}
