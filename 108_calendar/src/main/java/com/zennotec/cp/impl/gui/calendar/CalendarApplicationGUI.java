package com.zennotec.cp.impl.gui.calendar;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.calendar.CalendarApplication;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;

/**
 * CalendarApplicationGUI implements ApplicationGUI and controls the
 * CalendarView component.
 *
 */
public class CalendarApplicationGUI implements ApplicationGUI {
	/**
	 * The calendar application service this GUI belongs to.
	 */
	private ApplicationService applicatioService;
	
	/**
	 * Object used as it will contain the whole GUI.
	 */
	private CalendarView view;

	/**
	 * Constructor	
	 */
	public CalendarApplicationGUI(ApplicationContext context) {
		// The service behind the context must be a CalendarApplication, or the cast on the next
		// line fails with a ClassCastException.
		applicatioService = context.getApplicationService();
		// The view is built eagerly, so constructing this GUI builds the whole calendar page.
		view = new CalendarView((CalendarApplication)applicatioService, applicatioService.getLocalizer());		
	}

	/**
	 * Method used for releasing resources. It is called before
	 * application is stopped.
	 */
	public void deactivate() {
		// The null check lets deactivate run more than once; after the first call getUI returns
		// null.
		if (view != null) {
			view.destroy();
			view = null;
		}
	}

	/**
	 * Returns the state of the applications components. In this case
	 * the method returns null.
	 */
	public StateNode getState() {
		return null;
	}

	/**
	 * Returns the application GUI type.
	 */
	public String getType() {
		// Must stay equal to the type the factory lists in getApplicationTypes.
		return "CP-CAL";
	}
	
	/**
	 * Returns the application ID number.
	 */
	public int getInstanceId() {
		// Assumes the application service also extends DefaultCPConfigurable; any other service
		// makes this cast throw.
		return ((DefaultCPConfigurable)applicatioService).getInstanceId();
	}
	
	/**
	 * Method used for changing the access level. This method does nothing.
	 */
	public void accessLevelChanged(int level){}

	/**
	 * Returns the children of the GUI. In this case
	 * the method returns null.
	 */
	public ApplicationGUI[] getChildren() {
		return null;
	}
	
	/**
	 * Returns the panel containing the UI. The panel is of type KComponent.
	 * It's the CalendarView object.
	 */
	public KComponent getUI() {
		return view;
	}

	/**
	 * Does nothing.
	 */
	public void showApplicationGUI(Dictionary props){}			
}
