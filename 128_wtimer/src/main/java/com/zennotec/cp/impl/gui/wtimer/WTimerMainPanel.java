/*
 * Shows a two-level browser: a list of timer programs and, once a program is highlighted, a list
 * of that program's alarm times, with a breadcrumb header for moving between the two levels.
 * Highlighting a program row switches to its alarm times, and clicking a breadcrumb item goes back
 * to the programs or reloads the current program's alarm times. Selection changes that carry a
 * boolean value set a program or alarm time active or inactive; programs go through the parent's
 * long-job runner. Two buttons open lazily created validity and trigger-time dialogs for the
 * selected alarm time. Program and alarm-time update callbacks are re-posted to the Qt event loop
 * and do nothing once release has cleared the lists.
 */
package com.zennotec.cp.impl.gui.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.browser.BreadCrumb;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KShadow;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.wtimer.ValidityDataManager;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.app.wtimer.WProgram;
import com.zennotec.cp.app.wtimer.WTimerApplication;
import com.zennotec.cp.app.wtimer.WTimerProgramListener;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QGraphicsEffect;

/**
 * Serves as list listener for both lists, action listener for both edit buttons, and receiver of
 * program and alarm-time update callbacks; each handler tells its sources apart by comparing
 * references with its own fields.
 */
public class WTimerMainPanel extends KPanel implements KListActionListener, 
																KActionListener, WTimerProgramListener,
																AlarmTimeUpdateListener
{
	/**
	 * Localizer resource keys for the breadcrumb root name and the column headers of both lists.
	 */
	final static String RES_HEADER_OVERVIEW = "List.Overview.Header.Name";
	final static String RES_HEADER_PROGRAMS = "List.Program.Header.Name";
	final static String RES_HEADER_PRG_ACTIVE = "List.Program.Header.Active";
	final static String RES_HEADER_SCENE = "List.Timer.Header.Scene";
	final static String RES_HEADER_TIME = "List.Timer.Header.StartTime";
	final static String RES_HEADER_VALIDITY = "List.Timer.Header.Validity";
	final static String RES_HEADER_SCN_ACTIVE = "List.Timer.Header.Active";

	WTimerApplicationGUI parent;
	WTimerApplication application;
	ApplicationLocalizer localizer;
	/**
	 * Height of the control panel's function line; the breadcrumb sits just below it, and both
	 * lists start below both, at y = 1 + breadcrumb height.
	 */
	private final static int FUNCTION_LINE_HEIGHT = 1;
    
	protected KControlPanel listPanel;
    protected KList programList;
    protected KList alarmTimeList;
    protected BreadCrumb pathHeader;

    protected WTimerBreadCrumbItem overviewItem;
    protected WTimerBreadCrumbItem programItem;

    protected KPushButton validityButton;
    protected KPushButton circuitTimeButton;
    
    protected ValidityDialog validityDialog;
    protected TriggerTimeDialog triggerTimeDialog;
    
	public WTimerMainPanel(WTimerApplicationGUI parent, QSizeF parentSize)
	{
		super("WTimer Overview Panel", true);
		this.parent = parent;
		// The cast requires the parent's appService to be a WTimerApplication, or construction
		// fails with a ClassCastException.
		this.application = (WTimerApplication) parent.appService;
		this.localizer = parent.appService.getLocalizer();
		
		listPanel = new KControlPanel("WTimer Overview List");
		listPanel.setFunctionLineColor(KSkinManager.getColor("Flyout", "Separator 2"));
		listPanel.setFunctionLineHeight(FUNCTION_LINE_HEIGHT);
		listPanel.setPosition(0, 0);
		listPanel.setSize(parentSize);
		add(listPanel);

		// The breadcrumb tree has two fixed nodes: the overview root and one program child whose
		// name and program are filled in each time a program is opened.
		overviewItem = new WTimerBreadCrumbItem(localizer.getLocalizedProperty(RES_HEADER_OVERVIEW), null);
		programItem = new WTimerBreadCrumbItem(null, overviewItem);
		overviewItem.setSubItems(new TreeNode[] {programItem});
		
		pathHeader = new BreadCrumb();
		pathHeader.setLocation(0, FUNCTION_LINE_HEIGHT);
		pathHeader.setWidth(parentSize.width());
		// The event source is the clicked breadcrumb item: the root returns to the program list,
		// and the program item reloads its alarm times while keeping the current row.
		pathHeader.setKChangeListener( new KChangeListener() {
			public void stateChanged(KChangeEvent event) {
				WTimerBreadCrumbItem currentPath = (WTimerBreadCrumbItem) event.getSource();
				if (overviewItem == currentPath)
					showPrograms();
				else if (programItem == currentPath)
					showAlarmTimes(programItem.getProgram(), true);
			} } );
		// Only the root is on the path at first; the program item is appended when a program is
		// opened.
		pathHeader.appendPathElement(overviewItem);
        add(pathHeader);

    	// These calls must follow the breadcrumb setup because both lists take their top from
    	// pathHeader.getHeight(); the buttons that hideAlarmTimeList touches are also created in
    	// the second call.
    	createProgramList(parentSize);
    	createAlarmTimeList(parentSize);
    	
	}

	/**
	 * Each call hides the alarm list and its buttons, cuts the breadcrumb path back at the
	 * overview item, and reloads the programs from the application so the list shows current
	 * state.
	 */
	public void showPrograms() {
		hideAlarmTimeList();
		showProgramList();
		pathHeader.removeFrom(overviewItem, false);
		programList.setElements(application.getPrograms());
	}
	
	/**
	 * When the program list is still visible, it switches views and appends the program item once;
	 * from the alarm view (a breadcrumb click) it only reloads. A kept row is reused only if still
	 * in range, else the first sorted row is chosen; e.g. kept row 5 with 3 alarm times falls back
	 * to getSortedRows()[0].
	 */
	private void showAlarmTimes(WProgram program, boolean keepSelection) {
		if (programList.isVisible()) {
			hideProgramList();
			showAlarmTimeList();
			programItem.setProgram(program);
			programItem.setName(program.getName());
			pathHeader.appendPathElement(programItem);
		}
		int selection = keepSelection ? alarmTimeList.getSelectedIndex() : -1;
		alarmTimeList.setElements(program.getAlarmTimes());
		// highlightChanged is called directly so the edit buttons get enabled for a selected row,
		// or disabled with row -1 when the program has no alarm times.
		if (alarmTimeList.getElementsCount() > 0) {
			alarmTimeList.setSelectedRow(selection != -1 && selection < alarmTimeList.getElementsCount() ? selection : 
										alarmTimeList.getSortedRows()[0].getChildIndex());
			alarmTimeList.scrollToChild(alarmTimeList.getSelectedIndex());
			highlightChanged(alarmTimeList, alarmTimeList.getSelectedIndex(), alarmTimeList.getSelectedElement());
		} else {
			highlightChanged(alarmTimeList, -1, null);
		}
	}
	
	/**
	 * The panel and breadcrumb take the width of the visible list, since the program list uses the
	 * parent width while the alarm list uses the computed cell width.
	 */
	private void showProgramList() {
		programList.setVisible(true);
		double width = programList.getWidth();
		pathHeader.setWidth(width);
		listPanel.setWidth(width);
		fixListShadow();
	}

	private void hideProgramList() {
		programList.setVisible(false);
	}

	protected void hideAlarmTimeList() {
		alarmTimeList.setVisible(false);
		validityButton.setVisible(false);
		circuitTimeButton.setVisible(false);
	}

	protected void showAlarmTimeList() {
		alarmTimeList.setVisible(true);
		double width = alarmTimeList.getWidth();
		pathHeader.setWidth(width);
		listPanel.setWidth(width);
		fixListShadow();
		validityButton.setVisible(true);
		circuitTimeButton.setVisible(true);
	}
	
	/**
	 * A KShadow on the panel is told that bounds changed after a resize; any other effect is left
	 * alone.
	 */
	private void fixListShadow() {
		QGraphicsEffect shadow = listPanel.graphicsEffect();
		if (shadow != null && shadow instanceof KShadow) (( KShadow) shadow).boundsChanged();
	}
	
	/**
	 * The two edit buttons sit in the last cell column, validity one row above properties, and
	 * stay hidden until the alarm list is shown.
	 */
	protected void createAlarmTimeList(QSizeF parentSize) {
    	alarmTimeList = createAlarmsList(parentSize);
    	alarmTimeList.addKListActionListener(this);
    	listPanel.add(alarmTimeList);
    	alarmTimeList.setVisible(false);

    	validityButton = new KPushButton(localizer.getLocalizedProperty("Button.Edit.Timer.Validities"), false, true);
        validityButton.addKActionListener(this);
        validityButton.setSizeInCells(1, 1);
        validityButton.setPosition(GUIConstants.getCellLocation(GUIConstants.getLastCellRow() - 1, GUIConstants.getLastCellColumn()));
        validityButton.setVisible(false);

        circuitTimeButton = new KPushButton(localizer.getLocalizedProperty("Button.Edit.Timer.Properties"), false, true);
        circuitTimeButton.addKActionListener(this);
        circuitTimeButton.setSizeInCells(1, 1);
        circuitTimeButton.setPosition(GUIConstants.getCellLocation(GUIConstants.getLastCellRow(), GUIConstants.getLastCellColumn()));
        circuitTimeButton.setVisible(false);

        add(validityButton);
        add(circuitTimeButton);   
	}

	protected KList createAlarmsList(QSizeF parentSize) {
        AlarmTimeRenderer renderer = createAlarmTimeRenderer();

        // Scene and time split the width left after two action columns of half an application
        // button each; e.g. buttonWidth 400 and actionButtonWidth 100 give (400 - 200) / 2 = 100
        // per text column, so the four columns sum to 400.
        int buttonWidth = (int) GUIConstants.getCellSize(1, GUIConstants.getLastCellColumn()).width();
        int actionButtonWidth = (int)GUIConstants.getApplicationButtonSize().width() / 2;
        int width = (buttonWidth - actionButtonWidth * 2) / 2;
        
        KListColumn[] columns = createAlarmTimeColumns(renderer, actionButtonWidth, width);
        
        KList list = new KList(columns, renderer, true);
		list.setBounds(0, FUNCTION_LINE_HEIGHT + pathHeader.getHeight(), buttonWidth, parentSize.height() - (FUNCTION_LINE_HEIGHT + pathHeader.getHeight()));
		return list;
	}

	/**
	 * Overridable hook so subclasses can supply their own renderer.
	 */
	protected AlarmTimeRenderer createAlarmTimeRenderer() {
		return new AlarmTimeRenderer(this);
	}

	/**
	 * Each column's minimum width equals its initial width, so the list cannot shrink a column
	 * below the computed size.
	 */
	protected KListColumn[] createAlarmTimeColumns(AlarmTimeRenderer renderer,
			int actionButtonWidth, int width) {
		KListColumn[] columns = new KListColumn[4];
        columns[0] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_SCENE), width);
        columns[0].setMinWidth(width);
        columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
                
        columns[1] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_TIME), width);
        columns[1].setMinWidth(width);
        columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        
        columns[2] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_VALIDITY), actionButtonWidth);
        columns[2].setMinWidth(actionButtonWidth);
        columns[2].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        
        columns[3] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_SCN_ACTIVE), actionButtonWidth);
        columns[3].setMinWidth(actionButtonWidth);
        columns[3].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		return columns;
	}
	
	private void createProgramList(QSizeF parentSize) {
        KListColumn[] columns = new KListColumn[2];

        // The name column takes the full parent width minus half an application button, which is
        // left for the active column.
        int width = (int) parentSize.width();
        int actionButtonWidth = (int)GUIConstants.getApplicationButtonSize().width() / 2;
        int sceneNameWidth = width - actionButtonWidth; 

        columns[0] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_PROGRAMS), sceneNameWidth);
        columns[0].setMinWidth(sceneNameWidth);
        columns[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
                
        columns[1] = new KListColumn(localizer.getLocalizedProperty(RES_HEADER_PRG_ACTIVE), actionButtonWidth);
        columns[1].setMinWidth(actionButtonWidth);
        columns[1].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

        programList = new KList(columns, new ProgramListRenderer(), true);
        programList.setBounds(0, FUNCTION_LINE_HEIGHT + pathHeader.getHeight(), width, parentSize.height() - (FUNCTION_LINE_HEIGHT + pathHeader.getHeight()));
        programList.addKListActionListener(this);
        listPanel.add(programList);
	}
	
	/**
	 * Highlighting a program opens its alarm times at once without keeping a previous row; for the
	 * alarm list, the edit buttons are enabled only while a row is highlighted.
	 */
	public void highlightChanged(KList source, int row, Object element) {
		if (source == programList) 
			showAlarmTimes((WProgram)element, false);
		else if (source == alarmTimeList) {
			boolean enabled = row != -1;
			validityButton.setEnabled(enabled);
			circuitTimeButton.setEnabled(enabled);
		}
	}

	/**
	 * Program activation runs as a long job through the parent, labelled with the action and
	 * program name and given the program list; its interrupt does nothing, so it cannot be
	 * cancelled. Alarm-time activation is applied directly on the calling thread.
	 */
	public void selectionChanged(KList source, final int row, int column, Object element, final boolean value) {
		if (source == programList) {
			final Object element1 = element;
			InterruptableJob job = new InterruptableJob() {
				public void run() {
					application.setProgramActive((WProgram)element1, value);
				}
				public void interrupt() {
				}
			};
			parent.executeLongJob(job, ((value) ? "Activating" : "Deactivating") + " program: " + ((WProgram)element1).getName(), programList);
		} else if (source == alarmTimeList) {
			application.setAlarmTimeActive((WAlarmTime)element, value);
		}
	}
	
	public void risingEdge(KAction action) {}
	public void longPress(KAction action) {}
	/**
	 * A long release acts exactly like a short one.
	 */
	public void releasedLong(KAction action) { 
		releasedShort(action);
	}
	/**
	 * Both buttons act on the alarm list's current selection; highlightChanged keeps them disabled
	 * while no row is highlighted.
	 */
	public void releasedShort(KAction action) {
		final Object source = action.getSource();
		if (source == validityButton) {
			editValidity((WAlarmTime) alarmTimeList.getSelectedElement());
		} else if (source == circuitTimeButton) {
			editCircuitTime((WAlarmTime) alarmTimeList.getSelectedElement());
		}
		
	}
	
	/**
	 * The dialog is built on first use, reused afterwards, and destroyed in release.
	 */
	private void editValidity(WAlarmTime alarmTime) {
		if (validityDialog == null) {
			validityDialog = createValidityDialog();
		}
		validityDialog.show(alarmTime);
	}
	
	/**
	 * factory method for its subclasses
	 */
	protected ValidityDialog createValidityDialog() {
		return new ValidityDialog(new ValidityDataManagerImpl(application), localizer, this, parent);
	}

	private void editCircuitTime(WAlarmTime alarmTime) {
		if (triggerTimeDialog == null) {
			// Unlike the validity dialog, this one is built directly and has no factory hook.
			triggerTimeDialog = new TriggerTimeDialog(this);
		}
		triggerTimeDialog.show(alarmTime);
	}
	
	/**
	 * The update runs later on the Qt event loop; the null check covers a release that cleared the
	 * list before the runnable ran.
	 */
	public void programActiveEvent(final WProgram program) {
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				if (programList != null) programList.updateElement(program);
			}
		});
	}
	
    /**
     * Destroys both dialogs, releases the breadcrumb items and drops every reference before the
     * superclass release; queued update runnables then see null lists and skip their work.
     */
    protected void release() {
    	if (validityDialog != null) {
    		validityDialog.destroy();
    		validityDialog = null;
    	}
    	if (triggerTimeDialog != null) {
    		triggerTimeDialog.destroy();
    		triggerTimeDialog = null;
    	}
    	validityButton = null;
    	circuitTimeButton = null;
    	pathHeader = null;
    	if (overviewItem != null) {
    		overviewItem.release();
    		overviewItem = null;
    	}
    	if (programItem != null) {
    		programItem.release();
    		programItem = null;
    	}
    	programList = null;
    	alarmTimeList = null;
    	listPanel = null;
    	localizer = null;
    	application = null;
    	parent = null;
    	
    	super.release();
    }

	public void updateAlarmTime(final WAlarmTime alarmTime) {
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				if (alarmTimeList != null) alarmTimeList.updateElement(alarmTime);
			}
		});
	}

	/**
	 * Forwards every validity call unchanged to the application it was given; it keeps its own
	 * reference, which stays set even after release clears the panel's application field.
	 */
	protected class ValidityDataManagerImpl implements ValidityDataManager {
		private WTimerApplication application;
		
		protected ValidityDataManagerImpl(WTimerApplication application) {
			this.application = application;
		}

		public int getValidityIntervals() {
			return application.getValidityIntervals();
		}

		public int[] getValidityDays(int indexInterval) {
			return application.getValidityDays(indexInterval);
		}

		public void setValidityDays(int indexInteval, int[] newDays) {
			application.setValidityDays(indexInteval, newDays);
		}

		public void setTimerValidity(WAlarmTime alarmTime,
				byte[] validityRelations) {
			application.setTimerValidity(alarmTime, validityRelations);
		}
		
	}
}
