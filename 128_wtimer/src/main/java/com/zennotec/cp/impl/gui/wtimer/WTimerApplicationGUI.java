package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.wtimer.WTimerApplication;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;

import java.util.Dictionary;

/**
 * Wraps the timer application in a page with a title and a main panel, and runs long jobs for its
 * dialogs.
 */
public class WTimerApplicationGUI implements ApplicationGUI, LongJobExecutor {
	
	/* a reference to the context */
	protected ApplicationContext appContext;

	/* the application to be wrapped */
	protected ApplicationService appService;
	
	protected WTimerApplication application;
	
	/* the factory which has created this wrapper */
	public WTimerApplicationGUIFactory factory;
	
	/* the application's root GUI component */
	protected KPanel rootPanel;
	
	/* the page title */
	private KPageTitle pageTitle;
	
	private WTimerMainPanel mainPanel;
	
	/**
	 * Constructor
	 * @param appContext the context providing the application to be wrapped
	 * @param factory the factory which has created this wrapper
	 */
	public WTimerApplicationGUI(ApplicationContext appContext, WTimerApplicationGUIFactory factory) {
		
		this.appContext = appContext;
		this.appService = appContext.getApplicationService();
		// The application service must be a WTimerApplication; any other type fails here with
		// ClassCastException.
		this.application = (WTimerApplication) appService;
		this.factory = factory;
		init();
	}
	
	/**
	 * Initialize the UI components.
	 */
	private final void init() {
		
		pageTitle = new KPageTitle(appService.getLocalizer().getTitle());
		
		rootPanel = new KPanel("WTimer GUI Panel", true);
		rootPanel.setSize(GUIConstants.getApplicationPageSize());
		rootPanel.add(pageTitle);
		
		showMainPanel();
	}
	
	public final String getType() {
		return ((DefaultCPConfigurable) appService).getType();
	}
	
	public final int getInstanceId() {
		return ((DefaultCPConfigurable) appService).getInstanceId();
	}
	
	/**
	 * Returns the application state.
	 * @return the application state
	 */
	public StateNode getState() {
		return null;
	}
	
	public void showApplicationGUI(Dictionary props) {
	}

	public KComponent getUI() {
		return rootPanel;
	}
	
	public ApplicationGUI[] getChildren() {
		return null;
	}
	
	public void deactivate() {
		
		if (application != null) {
			// Unregisters the main panel first so timer callbacks stop reaching widgets that are
			// about to be destroyed.
			application.setListener(null);
		}
		if (rootPanel != null) {
			rootPanel.destroy();
			rootPanel = null;
		}
		mainPanel = null;
		pageTitle = null;
		application = null;
		appService = null;
		appContext = null;
	}
	
	public void accessLevelChanged(int newLevel) {
		if (rootPanel != null) {
			rootPanel.repaint();
		}
	}
	
	/**
	 * Shows the timer's main panel displaying all available timer programs.
	 */
	public void showMainPanel() {
		
		// The panel is created and registered as listener only once; later calls just show it
		// again and refresh the programs.
		if (mainPanel == null) {
			
			/* create the panel */
			QSizeF size = GUIConstants.getCellSize(
					GUIConstants.getLastCellRow() + 1,
					GUIConstants.getLastCellColumn() + 1);
			mainPanel = createMainTimerPanel(this, size);
			mainPanel.setBounds(0,
					GUIConstants.getPageTitleSize().height() + 1,
					size.width() + GUIConstants.getShadowOffset(),
					size.height() + GUIConstants.getShadowOffset());
			
			rootPanel.add(mainPanel);
			
			/* register as a timer listener */
			application.setListener(mainPanel);
		}
		
		mainPanel.setVisible(true);
		mainPanel.showPrograms();
	}
	
	protected WTimerMainPanel createMainTimerPanel(
			WTimerApplicationGUI parent, QSizeF parentSize) {
		
		return new WTimerMainPanel(parent, parentSize);
	}
	
	public void executeLongJob(
			final InterruptableJob job, final String jobName,
			final KComponent component) {

		// Deferred by 10 ms onto the Qt event loop, so the caller returns first and the wait
		// dialog opens from the GUI thread.
		QCoreApplication.invokeLater(10, new QTRunnable() {
			
			public void safeRun() {

				appContext.jobWaitDialog(job, 0, jobName, null,
							component);
			}
		});
	}
}
