package com.zennotec.cp.app.mielecf.app;

import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.mielecf.Activator;
import com.zennotec.cp.app.mielecf.Logger;
import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * Dialog showing the details and actions of a Miele appliance.
 */
public class DetailsGUI implements KActionListener, InterruptableJob {
	private static final int DIALOG_HEIGHT = 346;
	private static final int DIALOG_WIDTH = 788;
	private static final int DIALOG_X = 6;
	private static final int DIALOG_Y = 0;
	
	private static final int LEFT_X = 0;
	private static final int IMAGE_Y = 27;
	private static final int IMAGE_HEIGHT = 200; 
	private static final int COLUMN_WIDTH = 191;
	private static final int IMAGE_SIZE = 191;
	private static final int CENTER_LEFT_X = 199;
	private static final int CENTER_RIGTH_X = 398;
	private static final int RIGHT_X = 597;
	private static final int LINE_HEIGHT = 22;
	private static final int LEFT_LINE_1_Y = 235;
	private static final int CENTER_LINE_1_Y = 27;
	private static final int RIGHT_LINE_1_Y = 27;
	private static final int BUTTON_HEIGHT = 49;
	private static final int BUTTON_GAP = 5;
	/**
	 * The OK button sits in the sixth button slot, below the five action slots: 27 + 5 * (49 + 5)
	 * = 297, ending at 346, the dialog height.
	 */
	private static final int BUTTON_OK_Y = RIGHT_LINE_1_Y + 5 * (BUTTON_HEIGHT + BUTTON_GAP);
	
	private static final String RESOURCE_BUTTON_OK = "Button.OK";
	private static final String RESOURCE_EXECUTING_ACTION = "Miele.Message.Executing.Action";
	
	/**
	 * Provides appliance information to the user
	 */
	private KDialog applianceDialog;
	/**
	 * Panel that holds the appliance information.
	 */
	private KPanel mainPanel;
	/**
	 * Title component of the screen.
	 */
	private KPageTitle pageTitle;
	/**
	 * OK button.
	 */
	private KPushButton okButton;
	/**
	 * Label that represents the image of the appliance type.
	 */
	private KLabel imageLabel;
	/**
	 * Font of info lables.
	 */
	private Font infoFont;
	/**
	 * Color of info lables.
	 */
	private Color infoColor;
	/**
	 * The controlling action listener.
	 */
	private MieleActionListener actionListener;
	/**
	 * The parent custom control.
	 */
	private MieleApplianceCF cf;
	
	// parameters for job!
	/**
	 * The URL to execute on Job run.
	 */
	private String actionURL;
	/**
	 * Name of the action, that should be executed.
	 */
	private String actionName;
	
	/** lock used to wait until the job has been started */
	private Object lockJobDialog;
	/**
	 * Set under lock before the wait dialog is requested and cleared by run(), so a job that
	 * starts before executeAction reaches its wait is not waited for again.
	 */
	private boolean isJobDialogStarting;
	private Object lock;
	private boolean isDisposed;
	
	public DetailsGUI(MieleActionListener actionListener, MieleApplianceCF cf, Object lock) {
		this.actionListener = actionListener;
		this.cf = cf;
		this.lockJobDialog = new Object();
		this.lock = lock;
		isDisposed = false;
		initGUI();
	}
	
	private void initGUI() {
		// main panel
		mainPanel = new KPanel(null, "Miele Full GUI Main Panel");
		mainPanel.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
		
   	// applianceDialog
		applianceDialog = new KDialog("Miele Full GUI Dialog") {
		};
		applianceDialog.getRootPane().getGlassPane().setChangeTargetOnExit(true);
		applianceDialog.setBounds(DIALOG_X, DIALOG_Y, DIALOG_WIDTH, DIALOG_HEIGHT);
		applianceDialog.getContentPane().setLayout(null);
		applianceDialog.getContentPane().add(mainPanel);
		
		// add page title & image - set Property for LookAndFeel
		pageTitle = new KPageTitle("");
		mainPanel.add(pageTitle);
		
		// set image
		imageLabel = new KLabel();
		imageLabel.setOpaque(false);
		imageLabel.setHorizontalAlignment(0);
		imageLabel.setBounds(LEFT_X, IMAGE_Y, COLUMN_WIDTH, IMAGE_HEIGHT);
		imageLabel.setIconSize(IMAGE_SIZE, IMAGE_SIZE);
		mainPanel.add(imageLabel);
		
		infoColor = LookAndFeel.getLFColor("EditField", "Label Color");
		infoFont = LookAndFeel.getLFFont("Defaults", "Font");
		
		// add OK button
		okButton = new KPushButton(
				Activator.localizeText(RESOURCE_BUTTON_OK, null), false, true);
		okButton.setActionCommand(null);
		okButton.addKActionListener(this);
		okButton.setBounds(RIGHT_X, BUTTON_OK_Y, COLUMN_WIDTH, BUTTON_HEIGHT);
		mainPanel.add(okButton);
		
		/*
		 * add background image - default picture
		 */
		Image logoIcon = ImageManager.getImage("20_miele_metainfo_CP", MieleApplianceCF.deviceIcons[0]);
		mainPanel.setBackgroundImage(logoIcon);
		mainPanel.setBackgroundImageDrawStyle(3);
		mainPanel.setUI(new DetailsLogoUI());
	}
	
	/**
	 * Disposes the GUI.
	 */
	public void dispose() {
		// Set before disposing so okPerformed, executeAction and run, which check it under lock,
		// do nothing afterwards.
		isDisposed = true;
		applianceDialog.dispose();
		applianceDialog = null;
	}
	
	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void risingEdge(KAction action) {
		// NON
	}
	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void longPress(KAction action) {
		// NON
	}
	
	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}
	
	/**
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedShort(KAction action) {
		Object source = action.getSource();
		if (source == okButton) {
			okPerformed();
		} else {
			// Every other source is taken to be an action button created by setActions; its action
			// command carries the action URL.
			KPushButton btn = (KPushButton) source;
			String actionURL = btn.getActionCommand();
			// The OK button's command is null, so a null command means no action is sent.
			if (actionURL != null) {
				executeAction(actionURL, btn.getText());
			}
		}
	}
	
	/**
	 * Called on OK
	 */
	private void okPerformed() {
		synchronized (lock) {
			if (isDisposed) {
				return;
			}
			applianceDialog.setVisible(false);
			cf.removeDetails();
		}
	}
	
	/**
	 * Executes an action
	 * @param actionURL URL to call
	 */
	private void executeAction(String actionURL, String actionName) {
		synchronized (lock) {
			if (isDisposed) {
				return;
			}
			// Raised before jobWaitDialog so that a run() starting at once clears it and the wait
			// below is skipped instead of lasting the full timeout.
			isJobDialogStarting = true;
			actionListener.jobWaitDialog(this, 1000,
					"Contacting Gateway", RESOURCE_EXECUTING_ACTION);
			// Stored while the caller still holds lock; run() must take lock before reading them,
			// so it sees these values even if it starts right away.
			this.actionURL = actionURL;
			this.actionName = actionName;
			
			// now wait for it to be started!
			synchronized (lockJobDialog) {
				// Waits at most 5 seconds for run() to signal its start; an interrupt or a timeout
				// just ends the wait, and the action may then still run later or never.
				if (isJobDialogStarting) {
					try {
						lockJobDialog.wait(5000); // timeout 5 secs
					} catch (InterruptedException ex) {
						// just continue
					}
				}
			}
		}
	}
	
	/********************************************************************************
	 * InterruptableJob implementation (longer running action)
	 ********************************************************************************/
	/**
	 * @see com.zennotec.cp.app.appmodel.InterruptableJob#run()
	 */
	public void run() {
		// used only to notify waiting thread, that this thread has started!
		synchronized (lockJobDialog) {
			// Cleared before the disposed check so the thread in executeAction is always released,
			// even when the dialog has been disposed meanwhile.
			isJobDialogStarting = false;
			lockJobDialog.notifyAll();
		}
		String actionURL;
		String actionName;
		MieleActionListener actionListener;
		// Copies the job parameters under lock, then calls the listener outside it, so a long
		// gateway call does not block OK handling or dispose.
		synchronized (lock) {
			if (isDisposed) {
				return;
			}
			actionURL = this.actionURL;
			actionName = this.actionName;
			actionListener = this.actionListener;
		}
		actionListener.actionButton(actionURL, actionName); // direct call
	}
	
	/**
	 * @see com.zennotec.cp.app.appmodel.InterruptableJob#interrupt()
	 */
	public void interrupt() {
	}
	
	/********************************************************************************
	 * Device Interface
	 ********************************************************************************/
	/**
	 * Used by the control to show the dialog
	 */
	public void showDialog() {
		// Read into a local once because dispose() may set the field to null from another thread
		// between the check and the call.
		KDialog applianceDialog = this.applianceDialog;
		if (applianceDialog != null) {
			if (!applianceDialog.isDisposed()) {
				applianceDialog.setVisible(true);
			}
		}
	}
	
	/**
	 * @param watermark The image to show as watermark of the appliance
	 */
	public void setWatermark(Image watermark) {
		imageLabel.setIcon(watermark);
	}
	
	/**
	 * @param device
	 */
	public void setDetails(HomebusDevice device) {
		// A null device means the appliance details went away, so the dialog is closed the same
		// way as with OK.
		if (device == null) {
			// dialog closed remotely
			okPerformed();
		} else {
			// title
			pageTitle.setText(device.getName());
			
			// Takes a snapshot before disposing, so removing labels and buttons does not disturb
			// the loop; title, image and OK button stay for reuse.
			PComponent[] components = mainPanel.getComponents();
			
			// remove all but title, image + OK button
			for (int i = 0; i < components.length; i++) {
				if ((components[i] != pageTitle)
						&& (components[i] != imageLabel)
						&& (components[i] != okButton)) {
					components[i].dispose(); // get rid of them
				}
			}
			
			setInfoLines(device);
			setActions(device);
		}
	}
	
	/**
	 * Sets all infoLines
	 * @param device
	 */
	private void setInfoLines(HomebusDevice device) {
		// infoLines
		Vector info = device.getInfoLines();
		String temp; // temporary string
		InfoLine line; // temporary info line
		
		// 14 center lines - might be less or empty!
		InfoLine[] center = new InfoLine[14];
		
		// first group lines
		for (int i = 0; i < info.size(); i++) {
			line = (InfoLine) info.elementAt(i);
			temp = line.getLine();
			if (temp != null) {
				int lineNumber;
				try {
					// Lines with a number that does not parse are logged and skipped; lines with a
					// null line or group are skipped silently, and numbers out of range are
					// ignored.
					lineNumber = Integer.parseInt(temp);
				} catch (NumberFormatException ex) {
					Logger.error("Invalid line value of appliance " + device.getUID(), ex);
					continue; // skip
				}
				temp = line.getGroup();
				if (temp != null) {
					if ("extras".equals(temp)) {
						if ((lineNumber >= 1) && (lineNumber <= 14)) {
							if (center[lineNumber - 1] != null) {
								Logger.error("Duplicate extras line value "
										+ lineNumber + " of appliance " + device.getUID(), null);
							} else {
								center[lineNumber - 1] = line;
							}
						}
					} else if (temp.startsWith("main")) {
						if ((lineNumber >= 1) && (lineNumber <= 14)) {
							if (center[lineNumber - 1] != null) {
								Logger.error("Duplicate center line value "
										+ lineNumber + " of appliance " + device.getUID(), null);
							} else {
								center[lineNumber - 1] = line;
							}
						}
					} else if ("state".equals(temp)) {
						// State lines go straight into the left column below the image: line 1 at
						// y 235, line 4 at 235 + 3 * 22 = 301.
						if ((lineNumber >= 1) && (lineNumber <= 4)) {
							int y = getLineY(lineNumber, LEFT_LINE_1_Y);
							createLabel(line.getName() + ": " + line.getValue(), LEFT_X, y);
						}
					}
				}
			}
		}
		
		regroupCenter(center);
		
		// add actual line values, if present
		boolean isFirstExtra = true;
		for (int i = 0; i < center.length; i++) {
			if (center[i] != null) {
				int y = getLineY(i+1, CENTER_LINE_1_Y);
				
				if ("extras".equals(center[i].getGroup())) {
					if (isFirstExtra) {
						isFirstExtra = false;
						createLabel(center[i].getName(), CENTER_LEFT_X, y);
					}
					createLabel(center[i].getValue(), CENTER_RIGTH_X, y);
				} else {
					createLabel(center[i].getName(), CENTER_LEFT_X, y);
					createLabel(center[i].getValue(), CENTER_RIGTH_X, y);
				}
			}
		}
	}
	
	/**
	 * For each group line, make sure there is at least one empty line
	 * above it, in order to indicate that lines are grouped.
	 * @param center
	 */
	private void regroupCenter(InfoLine[] center) {
		// Counts used slots; addEmptyLinesForGroup needs this to know whether a free slot is still
		// left for a gap.
		int allLines = 0;
		// first collapse all empty lines
		for (int i = 0, index = 0; i < center.length; i++) {
			if (center[i] != null) {
				allLines++;
				if (i > index) {
					center[index] = center[i];
					center[i] = null;
				}
				index++;
			}
		}
		
		// for each group line - make sure there is an empty line!
		Vector groups = findAllGroups(center);
		for (int i = 0; i < groups.size(); i++) {
			String groupName = (String) groups.elementAt(i);
			// Only groups other than "main" and "extras" get a gap line; a group such as "main2"
			// gets one before its first line, unless that line is already at the top.
			if (!groupName.equalsIgnoreCase("main")
					&& !groupName.equalsIgnoreCase("extras")) {
				allLines = addEmptyLinesForGroup(center, allLines, groupName);
			}
		}
	}
	
	/**
	 * Finds all groups!
	 * @param center
	 * @return The distinct group names of the lines
	 */
	private Vector findAllGroups(InfoLine[] center) {
		Vector groups = new Vector();
		for (int index = 0; index < center.length; index++) {
			if (center[index] != null) {
				String group = center[index].getGroup();
				if (!groups.contains(group)) {
					groups.addElement(group);
				}
			}
		}
		return groups;
	}
	
	/**
	 * Adds an empty line before a group
	 * @param center
	 * @param allLines
	 * @param groupName
	 * @return The new number of used lines
	 */
	private int addEmptyLinesForGroup(
			InfoLine[] center, int allLines, String groupName) {
		// With no free slot left, nothing moves, so the shift below never pushes a line out of the
		// array.
		if (allLines < center.length) {
			for (int index = 0; index < center.length; index++) {
				if ((center[index] != null) && (groupName.equals(center[index].getGroup()))) {
					if (index == 0) {
						// ok, no further changes
						break;
					} else {
						// Shifts every slot from index down by one; the last slot is free because
						// allLines < length and the lines are packed.
						for (int i = center.length - 1; i > index; i--) {
							center[i] = center[i-1];
						}
						center[index] = null;
						++allLines;
						break;
					}
				}
			}
		}
		return allLines;
	}
	
	/**
	 * Creates a Line Label.
	 * @param text
	 * @param x
	 * @param y
	 */
	private void createLabel(String text, int x, int y) {
		KLabel label = new KLabel(text, null, 2);
		label.setRightToLeft(false);
		label.setFont(infoFont);
		label.setForeground(infoColor);
		label.setBounds(x, y, COLUMN_WIDTH, LINE_HEIGHT);
		mainPanel.add(label);
	}
	
	/**
	 * Create buttons representing the actions.
	 * @param device
	 */
	private void setActions(HomebusDevice device) {
		// actions
		Vector actions = device.getActions();
		ActionInfo info; // temporary action info
		String temp; // temporary string
		for (int i = 0; i < actions.size(); i++) {
			info = (ActionInfo) actions.elementAt(i);
			temp = info.getLine();
			if (temp != null) {
				int lineNumber;
				try {
					lineNumber = Integer.parseInt(temp);
				} catch (NumberFormatException ex) {
					Logger.error("Invalid line value of appliance " + device.getUID(), ex);
					continue; // skip
				}
				// Action line 1 to 5 maps to the five button slots above OK; other values are
				// ignored.
				if ((lineNumber >= 1) && (lineNumber <= 5)) {
					KPushButton button = new KPushButton(info.getName(), false, true);
					button.setActionCommand(info.getUrl());
					button.addKActionListener(this);
					int y = getButtonY(lineNumber);
					button.setBounds(RIGHT_X, y, COLUMN_WIDTH, BUTTON_HEIGHT);
					mainPanel.add(button);
				}
			}
		}
	}
	
	/**
	 * Translates a line number to a y value.
	 * @param line 1 based
	 * @return The y position on the screen.
	 */
	private static int getLineY(int line, int firstY) {
		return firstY + ((line - 1) * LINE_HEIGHT);
	}
	
	/**
	 * Translates a line number to a button y value.
	 * @param line 1 based
	 * @return The y position on the screen.
	 */
	private static int getButtonY(int line) {
		// The top offset 27 equals RIGHT_LINE_1_Y; each slot is 49 high plus a 5 gap, so line 5 is
		// at 27 + 4 * 54 = 243.
		return 27 + ((line - 1) * (BUTTON_HEIGHT+BUTTON_GAP));
	}
	
}
