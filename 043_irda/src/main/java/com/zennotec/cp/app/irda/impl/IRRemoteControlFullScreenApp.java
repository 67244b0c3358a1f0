/*
 * Drives the full-screen screen for teaching infrared codes to functions of an IRRemoteControl:
 * the control pushes its functions in through setFunctions, and the view turns button releases
 * into learn and reset calls back on it. Each list row holds a name, a value and the act icon when
 * the function is taught, and row order matches the functions array. A Progress panel counts
 * seconds from 0 to 5 while learning and then fades out. Every show or hide of that panel also
 * starts or cancels learning on the control.
 */
package com.zennotec.cp.app.irda.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Date;

public class IRRemoteControlFullScreenApp extends KFullScreenApplication implements
		KActionListener, KListActionListener {

	/**
	 * Keys looked up through getLocalizedProperty; ERROR is not read in this class.
	 */
	public static final String TITLE = "TITLE";
	public static final String FUNCTION = "HEADER.FUNCTION";
	public static final String VALUE = "HEADER.VALUE";
	public static final String ASSIGNED = "HEADER.ASSIGNED";
	public static final String RESET = "BUTTON.RESET";
	public static final String TEACH_IN = "BUTTON.TEACHIN";
	public static final String OK = "BUTTON.OK";
	public static final String ERROR = "LABEL.ERROR";
	private static final String TITLE_ERROR = "TITLE.ERROR";
	/**
	 * Layout in pixels: the reset button sits one button height plus gap above teachIn, so at y
	 * 297 - 54 = 243.
	 */
	public static final int BUTTON_WIDTH = 191;
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_X = 0;
	public static final int BUTTON_LAST_X = 597;
	public static final int BUTTON_LAST_Y = 297;
	public static final int BUTTON_Y = 27;
	public static final int BUTTON_VERTICAL_GAP = 5;
	/**
	 * Function codes passed to notifyControl.
	 */
	public static final int FUNCTION_TEACH_IN = 0;
	public static final int FUNCTION_RESET = 1;
	protected KPanel mainPanel;
	protected KSelectionList functionsList;
	protected KPushButton reset;
	protected KPushButton teachIn;
	protected Progress progress;
	protected KPageTitle title;
	protected Image act;
	protected Color transparent = new Color(0, 0, 0, 0);
	/**
	 * Built in init and nulled by hideDialog, so showErrorMessage does nothing before init or
	 * after dispose.
	 */
	private WarningDialogInfo dialogInfo;
	/**
	 * Reused between error dialogs so only its time is updated.
	 */
	private Date date;
	private IRRemoteControl control;
	/**
	 * Indexed by list row, since setFunctions adds one row per entry in array order.
	 */
	private IRFunction[] functions;

	public IRRemoteControlFullScreenApp(String appType, IRRemoteControl control) {
		super(appType);
		this.control = control;
	}

	public void init() {
		dialogInfo = new WarningDialogInfo(2, getType());
		dialogInfo.setButtonText(getLocalizedProperty(OK));
		dialogInfo.setTitle(getLocalizedProperty(TITLE_ERROR));
		mainPanel = new KPanel(null, "IR remote control main panel");
		mainPanel.setBounds(0, 0, 788, 346);
		act = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_act");
		title = new KPageTitle(getLocalizedProperty(TITLE),
				Insets.getInsets(2, 0, 9, 4));
		mainPanel.add(title);
		functionsList = new KSelectionList(48);
		// Width 597 - 8 = 589 and height 297 + 49 - 27 = 319, which fills the area left of the
		// button column.
		functionsList.setBounds(0, 27, BUTTON_LAST_X - 8, BUTTON_LAST_Y + BUTTON_HEIGHT - BUTTON_Y);
		functionsList.setHeaders(new Object[] {
				getLocalizedProperty(FUNCTION),
				getLocalizedProperty(VALUE), getLocalizedProperty(ASSIGNED) });
		functionsList.setKListActionListener(this);
		mainPanel.add(functionsList);
		progress = new Progress(this);
		progress.setLocation(BUTTON_LAST_X, BUTTON_Y);
		// Hiding the panel calls notifyControl, so control.learn(-1) already runs here during
		// init.
		progress.setVisible(false);
		mainPanel.add(progress);
		reset = new KPushButton("", false, true);
		reset.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y - (BUTTON_HEIGHT + BUTTON_VERTICAL_GAP), BUTTON_WIDTH, BUTTON_HEIGHT);
		reset.setText(getLocalizedProperty(RESET));
		reset.addKActionListener(this);
		reset.setEnabled(false);
		mainPanel.add(reset);
		teachIn = new KPushButton("", false, true);
		teachIn.setBounds(BUTTON_LAST_X, BUTTON_LAST_Y, BUTTON_WIDTH, BUTTON_HEIGHT);
		teachIn.setText(getLocalizedProperty(TEACH_IN));
		teachIn.addKActionListener(this);
		teachIn.setEnabled(false);
		mainPanel.add(teachIn);
		// Registers this view last, after every widget the control might touch exists.
		control.setView(this);
	}

	public void activate() {
	}

	public void deactivate() {
	}

	/**
	 * Dropping the dialog and unhooking the view turns later showErrorMessage and notifyControl
	 * calls into no-ops.
	 */
	public void dispose() {
		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}
		hideDialog();
		functionsList = null;
		reset = null;
		teachIn = null;
		progress = null;
		title = null;
		control.setView(null);
		control = null;
		functions = null;
	}

	public String getName() {
		return "IR Remote Control";
	}

	public void handleRequest(int dpId, Object value) {
	}

	public StateNode getState() {
		return null;
	}

	public PComponent getUI() {
		return mainPanel;

	}

	/**
	 * Both branches use the highlighted row as an index into functions, so a row must be
	 * highlighted when this runs with start true or for reset.
	 */
	private void notifyControl(int function, boolean start) {
		if (control != null) {
			if (function == FUNCTION_TEACH_IN) {
				if (start) {
					int index = functionsList.getHighlightedRow();
					control.learn(functions[index].getId());
				} else {
					// -1 tells the control to stop learning.
					control.learn(-1);
				}
			} else {
				int index = functionsList.getHighlightedRow();
				control.reset(functions[index]);
			}
		}
	}

	/**
	 * Reset acts at once. Teach-in on an already taught row starts learning directly; on an
	 * untaught row it shows the progress panel, whose setVisible starts learning.
	 */
	private void buttonReleased(KAction action) {
		PComponent source = action.getSource();
		if (source.equals(reset)) {
			notifyControl(FUNCTION_RESET, false);
		} else if (source.equals(teachIn)) {
			Object[] info = (Object[]) functionsList
					.getRow(functionsList.getHighlightedRow());
			if (act.equals(info[2])) {
				notifyControl(FUNCTION_TEACH_IN, true);
			} else {
				progress.setVisible(true);
			}
		}
	}

	/**
	 * Clears and rebuilds the list; column 2 gets the act icon only for taught functions.
	 */
	public void setFunctions(IRFunction[] functions) {
		this.functions = functions;
		functionsList.removeAllData(false);
		for (int i = 0; i < functions.length; i++) {
			IRFunction function = functions[i];
			String fName = function.getName();
			// String.valueOf turns a null value into the text "null".
			String fValue = String.valueOf(function.getValueAsString());
			if (function.isScene()) { // need to localize scene name
				fName = control.localizeSceneName(function.getSceneUniqueId());
			}
			functionsList.addRow(new Object[] { fName, fValue,
					function.isTaught() ? act : null });
		}
	}

	public void setFunction(IRFunction function) {
		setAssigned(function.isTaught());
	}
	
	/**
	 * Uses the function id as the row index, so ids must match row positions.
	 */
	public void setHighlightedFunction(IRFunction function) {
		functionsList.setHighlightedRow(function.getId());
	}
	
	/**
	 * Overwrites the icon column of the highlighted row in place and repaints the list to show it.
	 */
	public void setAssigned(boolean assigned) {
		Object[] info = (Object[]) functionsList.getRow(functionsList
				.getHighlightedRow());
		info[2] = assigned ? act : null;
		((PComponent) functionsList).repaint();
	}

	public void stopTimer() {
		progress.stop();
	}

	/**
	 * errorMessage is both the localization key for the text and the dialog's sub type; the dialog
	 * is stamped with the current time.
	 */
	public void showErrorMessage(String errorMessage) {
		if (dialogInfo != null) {
			dialogInfo.setMessage(getLocalizedProperty(errorMessage));
			((DialogInfo) dialogInfo).setAppSubType(errorMessage);
			if (date == null) {
				date = new Date(System.currentTimeMillis());
			} else {
				date.setTime(System.currentTimeMillis());
			}
			dialogInfo.setDate(DateUtils.localizeDate(date, true, 3));
			DialogManager.getInstance().showDialog(dialogInfo);
		}
	}

	private void hideDialog() {
		if (dialogInfo != null) {
			DialogManager.getInstance().hideDialog(dialogInfo);
			dialogInfo = null;
		}
	}

	public void risingEdge(KAction action) {
	}

	public void longPress(KAction action) {
	}

	public void releasedLong(KAction action) {
		buttonReleased(action);
	}

	public void releasedShort(KAction action) {
		buttonReleased(action);
	}

	public void selectionChanged(KSelectionList source, int row, int column,
			boolean value) {
	}

	/**
	 * Row -1 means nothing is highlighted, which disables both buttons. Hiding the panel also
	 * cancels any learning in progress.
	 */
	public void highlightChanged(KSelectionList source, int row) {
		reset.setEnabled(row != -1);
		teachIn.setEnabled(row != -1);
		if (progress != null) {
			progress.setVisible(false);
		}
	}

	public int getSelectedRow() {
		return functionsList.getHighlightedRow();
	}

	/**
	 * Returns -1 when no count is running, otherwise the seconds counted so far, from 0 to 5.
	 */
	public int getDisplayedTime() {
		if (!progress.progressTimer.isRunning()) {
			return -1;
		}
		return progress.currentSeconds;
	}

	/**
	 * True only while the button is both pressed and armed.
	 */
	public boolean teachButtonPressed() {
		return teachIn.getModel().isPressed() && teachIn.getModel().isArmed();
	}

	public boolean resetButtonPressed() {
		return reset.getModel().isPressed() && reset.getModel().isArmed();
	}

	/**
	 * Counts one step per second from 0 up to the bar maximum of 5 while the control learns. At
	 * the end, or when stop is called, it fades out over 17 ticks of 100 ms.
	 */
	private static class Progress extends KPanel implements ActionListener {

		public static final String SECONDS_ENDING = "LABEL.SECONDS";
		public static final String MAX_TIME = "LABEL.MAXTIME";
		KProgressBar progress;
		KLabel maxTime;
		KLabel currentTime;
		String secondsEnding;
		int currentSeconds;
		/**
		 * Alpha used by paint; 255 means draw normally, lower values draw the panel translucent.
		 */
		int level;
		Timer progressTimer;
		/**
		 * Created lazily on the first fade and reused for later ones.
		 */
		Timer specialTimer;
		private final IRRemoteControlFullScreenApp app;

		Progress(IRRemoteControlFullScreenApp app) {
			super(null, "Progress panel");
			this.app = app;
			currentSeconds = 0;
			level = 255;
			setSize(BUTTON_WIDTH, 75);
			secondsEnding = app.getLocalizedProperty(SECONDS_ENDING);
			progress = new KProgressBar((byte) 0, (byte) 0);
			// Boolean.getBoolean reads a system property, so right-to-left is false unless that
			// property is "true".
			progress.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
			progress.setRange(0, 5);
			progress.setExtent(1);
			progress.setBounds(0, 25,
					getWidth(), 25);
			add(progress);
			maxTime = new KLabel();
			maxTime.setBounds(0, 0, getWidth(), 20);
			maxTime.setText(app.getLocalizedProperty(MAX_TIME));
			add(maxTime);
			currentTime = new KLabel();
			currentTime.setBounds(0, 55,
					getWidth(), 20);
			currentTime.setText(progress.getMinimum() + secondsEnding);
			add(currentTime);
			progressTimer = new Timer(1000, this);
		}

		public void dispose() {
			super.dispose();
			progress = null;
			maxTime = null;
			currentTime = null;
			progressTimer.stop();
			progressTimer = null;
			if (specialTimer != null) {
				specialTimer.stop();
				specialTimer = null;
			}
		}

		/**
		 * Showing resets the count to 0 and cuts short a running fade. Showing or hiding always
		 * tells the app to start or cancel learning.
		 */
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			if (visible) {
				currentSeconds = progress.getMinimum();
				progress.setValue(currentSeconds);
				currentTime.setText(currentSeconds + secondsEnding);
				// Resetting level here restores normal painting after an earlier fade.
				if (specialTimer != null) {
					specialTimer.stop();
					level = 255;
				}
				progressTimer.start();
			}
			app.notifyControl(FUNCTION_TEACH_IN, visible);
		}

		/**
		 * For fading, paints into an off-screen image and draws it with the current alpha.
		 */
		public void paint(Graphics g) {
			if (level == 255) {
				super.paint(g);
				return;
			}
			Image image = Env.getShared().createImage(getWidth(), getHeight());
			Graphics imageGraphics = image.getGraphics();
			// Borrows the nearest ancestor's background so the off-screen copy is not drawn on an
			// empty backdrop.
			if (getBackgroundImage() == null || getBackground() == null) {
				setBackgroundImage(getBackgroundImage(this));
				setBackgroundImageDrawStyle(5);
				setBackground(getBackgroundColor(this));
			}
			// Opaque is switched back off afterwards so the panel paints normally again.
			setOpaque(true); // for blending to work we need to draw the panel with
			// background
			super.paint(imageGraphics);
			setOpaque(false);
			image.setAlpha(level);
			g.drawImage(image, 0, 0);
			image.dispose();
		}

		/**
		 * Walks up the parent chain; null when no component in the chain has an image.
		 */
		private Image getBackgroundImage(PComponent comp) {
			Image background = comp.getBackgroundImage();
			if (background != null) {
				return background;
			}
			if (comp.getParent() != null) {
				return getBackgroundImage(comp.getParent());
			}
			return null;
		}

		private Color getBackgroundColor(PComponent comp) {
			Color background = comp.getBackground();
			if (background != null) {
				return background;
			}
			if (comp.getParent() != null) {
				return getBackgroundColor(comp.getParent());
			}
			return null;
		}

		private void disappear() {
			if (specialTimer == null) {
				specialTimer = new Timer(100, this);
			}
			specialTimer.start();
		}

		/**
		 * Ends the count early and starts the fade without notifying the control.
		 */
		public void stop() {
			progressTimer.stop();
			disappear();
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(specialTimer)) {
				// 255 / 15 = 17 ticks, so level reaches exactly 0 and the fade timer stops.
				level -= 15;
				if (level == 0) {
					specialTimer.stop();
				}
				paintImmediately();
			} else {
				progress.setValue(++currentSeconds);
				currentTime.setText(currentSeconds + secondsEnding);
				// Reached after five one-second ticks with range 0..5, which stops counting, fades
				// and cancels learning with learn(-1).
				if (currentSeconds == progress.getMaximum()) {
					progressTimer.stop();
					disappear();
					app.notifyControl(FUNCTION_TEACH_IN, false);
				}
			}
		}
	}
}
