package com.zennotec.cp.impl.gui.mielecf;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.dialogs.BaseDialog;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.mielecf.MieleControlFrame;
import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetrics;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Miele Device details dialog. Shows basic and extra informations and handles actions of a Miele device.
 */
public class MieleDeviceDialog extends CustomBaseDialog implements KActionListener {

    /** Map between Miele device type and icon. */
    private static final String[] DEVICE_ICONS = { null, "142", "141", "130", "133", "134", "134", "132", "136", "131", "140", "137", "138", "139", "135" };

    /** Size of this dialog on the 9inch screen. */
    private static final QSizeF DIALOG_SIZE_9 = new QSizeF(630, 370);
    /** Size of this dialog on the 12inch screen. */
    private static final QSizeF DIALOG_SIZE_12 = new QSizeF(880, 525);

    /** Shared instance of this dialog. */
    private static MieleDeviceDialog instance;

    /** Maximal number of action buttons supported */
    private static final int MAX_ACTION_BUTTONS = 5;

    /** Miele logo used as background of the main area. */
    private static KMultipartImage MIELE_LOGO;

    /** Brush that uses the miele logo image as background pattern. */
    private static QBrush MIELE_LOGO_BRUSH;

    /** Miele appliance for this dialog. Null after the dialog is released. */
    private MieleControlFrameGUI mieleAppliance;

    /** Font used for info lines. */
    private QFont infoFont;
    /** Color used for info lines. */
    private QColor infoColor;
    /**
     * Line spacing of infoFont, used both as each info label's height and as the distance between
     * rows.
     */
    private int infoLineHeight;
    
    /** Main area panel in the dialog. */
    private KPanel mainArea;
    /** Label for device icon in the {@link #mainArea}. */
    private KLabel labelDeviceImage;
    /** Action buttons shown in the {@link #footerPanel} of this dialog. */
    private MieleActionButton[] buttons;
    /** Lines of information shown in the {@link #mainArea}. */
    private List labels;
    

    /**
     * One dialog instance is reused for all appliances; showing it for another appliance rebuilds
     * its content.
     */
    public static void show(MieleControlFrameGUI mieleAppliance) {
        if (instance == null) {
            instance = new MieleDeviceDialog();
        }
        instance.setMieleAppliance(mieleAppliance);
        instance.showDialog(false);
    }

    /**
     * Only closes the dialog when it currently shows this appliance, so removing another appliance
     * leaves it open.
     */
    public static void destroy(MieleControlFrameGUI mieleAppliance) {
        if ((instance != null) && (instance.mieleAppliance == mieleAppliance)) {
            instance.hideDialog();
            instance.destroy();
            instance = null;
        }
    }

    public static void handleDeviceUpdated(MieleControlFrameGUI mieleAppliance, HomebusDevice device) {
        if ((instance != null) && (instance.mieleAppliance == mieleAppliance)) {
            // A null device hides the dialog but keeps the instance for the next show.
            if (device == null) {
                instance.hideDialog();
            } else {
                instance.initDialog();
            }
        }
    }

    /**
     * Creates a new instance of the dialog.
     */
    private MieleDeviceDialog() {
        super("Miele Device Details");
        addKActionListener(this);
        infoFont = KSkinManager.getFont("Defaults", "Font");
        infoColor = KSkinManager.getColor("PushButton", "Foreground");
        infoLineHeight = (new QFontMetrics(infoFont)).lineSpacing();
    }

    protected void release() {
        super.release();
        mieleAppliance = null;
        mainArea = null;
        labelDeviceImage = null;
        buttons = null;
        infoFont = null;
        infoColor = null;
    }

    protected QSizeF getDialogSize() {
        return (KUtils.is9Inch()) ? DIALOG_SIZE_9 : DIALOG_SIZE_12;
    }

    protected void initCustomContentUI(KPanel mainAreaPanel) {
        double hgap = GUIConstants.getContentBounds().x();
        double vgap = (KUtils.is9Inch()) ? 5 : 6;
        mainArea = new KPanel("miele-device-detail");
        mainArea.setBounds(hgap, vgap, mainAreaPanel.getWidth() - hgap - hgap, mainAreaPanel.getHeight() - vgap - vgap);
        mainArea.setBackgroundBrush(getMieleLogoBrush());
        mainArea.setBackgroundImageDrawStyle(0);
        mainAreaPanel.add(mainArea);

        labelDeviceImage = new KLabel();
        double cellWidth = GUIConstants.getCellWidth(1);
        labelDeviceImage.setSize(cellWidth, cellWidth);
        mainArea.add(labelDeviceImage);
    }

    /**
     * Sets the appliance for which to show the informations.
     * 
     * @param mieleAppliance The appliance for which to show the informations.
     */
    private void setMieleAppliance(MieleControlFrameGUI mieleAppliance) {
        this.mieleAppliance = mieleAppliance;
        initDialog();
    }

    protected void updateDialog() {
        String title = ((KControlFrame) mieleAppliance.component).getHeadlineText();
        headerTitle.setText((title != null) ? title.toUpperCase() : title);

        // device icon, or none if the appliance type has no icon
        QPixmap deviceImage = getDeviceImage(mieleAppliance.appliance);
        labelDeviceImage.setIcon(deviceImage);

        // Old labels and actions are cleared before the device is read, so an appliance without a
        // homebus device shows only the title and icon.
        clearInfoLines();
        clearActions();
        HomebusDevice device = mieleAppliance.appliance.getHomebusDevice();
        if (device != null) {
            setInfoLines(device);
            setActions(device);
        }
    }

    /**
     * Returns the Miele icon for given Miele appliance.
     * 
     * @param mieleAppliance Miele appliance for which to return the icon.
     * @return The Miele icon for given Miele appliance or <code>null</code> if there isn't any icon for this appliance.
     */
    private static QPixmap getDeviceImage(MieleControlFrame mieleAppliance) {
        QPixmap result;
        byte appType = mieleAppliance.getApplianceTypeIndex();
        // Index 0 maps to null in DEVICE_ICONS and negative bytes are excluded, so both yield no
        // icon.
        if ((appType > 0) && (appType < DEVICE_ICONS.length)) {
            KMultipartImage image = KSkinManager.getImage("11", DEVICE_ICONS[appType]);
            if ((image != null) && (image.frameCount() != 0)) {
                result = image.getFrame(0);
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    private void clearInfoLines() {
        if (labels != null) {
            // Labels are destroyed here as well as removed from the list, so they are not left
            // attached to mainArea.
            for (int i = labels.size() - 1; i >= 0; i--) {
                ((KLabel) labels.get(i)).destroy();
            }
            labels.clear();
        }
    }

    /**
     * Sets the lines of informations.
     * 
     * @param device Device descriptor.
     */
    private void setInfoLines(HomebusDevice device) {
        Vector info = device.getInfoLines();
        // "main*" and "extras" lines share these 14 rows, indexed by line number minus 1. A main
        // line and an extras line with the same number collide, and whichever comes first in the
        // device list wins.
        InfoLine[] center = new InfoLine[14];
        double leftLineY = labelDeviceImage.y() + labelDeviceImage.getHeight() + mainArea.y();
        for (int i = 0; i < info.size(); i++) {
            InfoLine line = (InfoLine) info.elementAt(i);
            String temp = line.getLine();
            if (temp == null) {
                continue;
            }
            int lineNumber;
            try {
                lineNumber = Integer.parseInt(temp);
            } catch (NumberFormatException ex) {
                Logger.error("Invalid line value of appliance " + device.getUID(), ex);
                continue;
            }
            temp = line.getGroup();
            if (temp == null) {
                // ignore info line with no group
                continue;
            }
            if ("extras".equals(temp)) {
                // Numbers outside 1..14 would fall outside the center array, so they are dropped
                // silently.
                if ((lineNumber < 1) || (lineNumber > 14)) {
                    continue;
                }
                if (center[lineNumber - 1] != null) {
                    Logger.error("Duplicate extras line value " + lineNumber + " of appliance " + device.getUID(), null);
                    continue;
                }
                center[lineNumber - 1] = line;
            } else if (temp.startsWith("main")) {
                if ((lineNumber < 1) || (lineNumber > 14)) {
                    continue;
                }
                if (center[lineNumber - 1] != null) {
                    Logger.error("Duplicate center line value " + lineNumber + " of appliance " + device.getUID(), null);
                    continue;
                }
                center[lineNumber - 1] = line;
            } else if ("state".equals(temp)) {
                // State lines go in the left column below the device icon, and only numbers 1..4
                // are shown there.
                if ((lineNumber < 1) || (lineNumber > 4)) {
                    continue;
                }
                // The text is built by concatenation, so a null name or value shows up as the text
                // "null".
                addTextLabel(line.getName() + ": " + line.getValue(), 0, getLineY(lineNumber, leftLineY, infoLineHeight), labelDeviceImage.getWidth());
            }
        }
        regroupCenter(center);

        boolean isFirstExtra = true;
        double xLabel = GUIConstants.getCellLocation(0, 1).x();
        // Label and value columns split the space right of the first cell equally. For example,
        // with mainArea width 600, x 20 and xLabel 140: wLabel = (600-140-20)/2 = 220, xValue =
        // 380, wValue = 220.
        double wLabel = (mainArea.getWidth() - xLabel - mainArea.x()) / 2.0d;
        double xValue = xLabel + wLabel + mainArea.x();
        double wValue = mainArea.getWidth() - xValue;
        for (int i = 0; i < center.length; i++) {
            if (center[i] == null) {
                continue;
            }
            // Center rows start at the top of mainArea, and rows left null by regrouping stay
            // blank.
            double y = getLineY(i + 1, 0, infoLineHeight);
            if ("extras".equals(center[i].getGroup())) {
                // All extras share one caption: only the first extras row shows its name, and
                // later ones show only their value.
                if (isFirstExtra) {
                    isFirstExtra = false;
                    addTextLabel(center[i].getName(), xLabel, y, wLabel);
                }
                addTextLabel(center[i].getValue(), xValue, y, wValue);
            } else {
                addTextLabel(center[i].getName(), xLabel, y, wLabel);
                addTextLabel(center[i].getValue(), xValue, y, wValue);
            }
        }
    }

    /**
     * Returns the Y position of given line.
     * 
     * @param line The line number (starting from 1).
     * @param firstY The Y position of the first line.
     * @param lineHeight Height of one line.
     * @return The Y position of given line.
     */
    private static double getLineY(int line, double firstY, double lineHeight) {
        return firstY + (line - 1) * lineHeight;
    }

    /**
     * Regroups the center of the appliance. Moves all lines to the top and inserts an empty line before each group
     * <b>except</b> the groups "main" and "extras".
     * 
     * @param center The array to regroup.
     */
    private static void regroupCenter(InfoLine[] center) {
        // First pass compacts the non-null lines to the front in their original order, e.g. lines
        // in slots 2, 5 and 9 end up in slots 0, 1 and 2. allLines then counts the used slots, and
        // the gap insertions below keep it up to date.
        int allLines = 0;
        int index = 0;
        for (int i = 0; i < center.length; i++) {
            if (center[i] != null) {
                allLines++;
                if (i > index) {
                    // move the line to top
                    center[index] = center[i];
                    center[i] = null;
                }
                index++;
            }
        }
        
        List groups = findAllGroups(center);
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            String groupName = (String) groups.get(i);
            // Groups are collected in the order they first appear, so gaps are inserted top-down.
            // Only the exact names "main" and "extras" (any case) are skipped, so a group such as
            // "main2" also gets a gap before it.
            if (!groupName.equalsIgnoreCase("main") && !groupName.equalsIgnoreCase("extras")) {
                allLines = addEmptyLinesForGroup(center, allLines, groupName);
            }
        }
    }

    /**
     * Finds all possible Miele groups in a regrouped {@link InfoLine} array.
     * 
     * @param center A regrouped array of info lines.
     */
    private static List findAllGroups(InfoLine[] center) {
        List groups = new ArrayList();
        for (int index = 0; index < center.length; index++) {
            if (center[index] != null) {
                String group = center[index].getGroup();
                if (!groups.contains(group)) {
                    groups.add(group);
                }
            }
        }
        return groups;
    }

    /**
     * Inserts an empty line into the info lines array.
     * 
     * @param center The array of info lines.
     * @param allLines The total number of lines in the array.
     * @param requiredGroup The name of the group for which to add the empty line.
     * @return The total number of lines in the array after the empty line.
     */
    private static int addEmptyLinesForGroup(InfoLine[] center, int allLines, String requiredGroup) {
        // After compaction every used slot lies below index allLines, so when allLines is less
        // than the length the last slot is null. Shifting down into it loses no line. A full array
        // gets no gap.
        if (allLines < center.length) {
            for (int i = 0; i < center.length; i++) {
                if ((center[i] != null) && requiredGroup.equals(center[i].getGroup())) {
                    // A group that already starts at the top row gets no leading gap.
                    if (i == 0) {
                        // nothing to do
                        return allLines;
                    }
                    // found the first line of the group - need to add empty line before this index
                    for (int j = center.length - 1; j > i; j--) {
                        center[j] = center[j - 1];
                    }
                    center[i] = null;
                    allLines++;
                    return allLines;
                }
            }
        }
        return allLines;
    }

    /**
     * Creates a simple text label to display the specified text.
     * 
     * @param text The text for this label.
     * @param x X position of this label within the parent panel.
     * @param y Y position of this label within the parent panel.
     * @param width The width of this label.
     */
    private void addTextLabel(String text, double x, double y, double width) {
        KLabel label = new KLabel(text);
        label.setRTL(false);
        label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        label.setFont(infoFont);
        label.setForeground(infoColor);
        label.setBounds(x, y, width, infoLineHeight);
        if (labels == null) {
            labels = new ArrayList();
        }
        labels.add(label);
        mainArea.add(label);
    }

    /**
     * Clears all action buttons to the default state.
     */
    private void clearActions() {
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) {
                    buttons[i].button.setVisible(false);
                    buttons[i].action = null;
                }
            }
        }
    }

    /**
     * Adds an action button for each available action.
     * 
     * @param device Device descriptor.
     */
    private void setActions(HomebusDevice device) {
        Vector actions = device.getActions();
        for (int i = 0; i < actions.size(); i++) {
            ActionInfo info = (ActionInfo) actions.elementAt(i);
            String line = info.getLine();
            if (line == null) {
                continue;
            }
            // A line that fails to parse stays 0 and is then dropped by the range check below.
            int lineNumber = 0;
            try {
                lineNumber = Integer.parseInt(line);
            } catch (NumberFormatException ex) {
                Logger.error("Invalid line value of appliance " + device.getUID(), ex);
            }
            if ((lineNumber >= 1) && (lineNumber <= MAX_ACTION_BUTTONS)) {
                // A later action with the same line number overwrites the text and action of the
                // earlier one on the same button.
                addActionButton(lineNumber, info);
            }
        }

        int count = getButtonsCount();
        double buttonY = button1.y();
        double buttonHeight = button1.getHeight();
        if (count == 1) {
            // OK only button shown - spans the whole footer
            button1.setBounds(0, buttonY, footerPanel.getWidth(), buttonHeight);
        } else {
            // count includes the OK button, so the count widths add up to the footer width plus
            // one separator width. Actions are placed in line-number order, and OK always comes
            // last.
            double buttonWidth = (footerPanel.getWidth() + BUTTONS_SEPARATOR_WIDTH) / count;
            int j = 0;
            // add first controllable actions
            for (int i = 0; i < buttons.length; i++) {
                if ((buttons[i] != null) && (buttons[i].action != null)) {
                    buttons[i].button.setBounds(buttonWidth * j, buttonY, buttonWidth, buttonHeight);
                    j++;
                }
            }
            // finalize with OK button
            button1.setBounds(buttonWidth * (count - 1), buttonY, buttonWidth, buttonHeight);
        }
        footerPanel.repaint();
    }

    /**
     * Adds an action button for given action.
     * 
     * @param line The number of the action line.
     * @param info Action descriptor.
     */
    private void addActionButton(int line, ActionInfo info) {
        // Buttons are created lazily per line number and then kept. clearActions only hides them
        // and clears their action, so updates reuse the same buttons.
        if (buttons == null) {
            buttons = new MieleActionButton[MAX_ACTION_BUTTONS];
        }
        MieleActionButton actionButton = buttons[line - 1];
        if (actionButton == null) {
            actionButton = new MieleActionButton();
            buttons[line - 1] = actionButton;
            KPushButton button = createDialogButton(null, null, false, line, this);
            button.addKActionListener(this);
            actionButton.button = button;
            footerPanel.add(button);
        } else {
            actionButton.button.setVisible(true);
        }
        actionButton.button.setText(info.getName());
        actionButton.action = info.getType();
    }

    protected int getButtonsCount() {
        // Starts at 1 for the OK button, which is always present.
        int result = 1;
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if ((buttons[i] != null) && (buttons[i].action != null)) {
                    result++;
                }
            }
        }
        return result;
    }

    protected String getButtonText(int buttonNumber) {
        return mieleAppliance.appService.getLocalizer().getLocalizedProperty("Button.OK");
    }

    protected KMultipartImage getButtonIcon(int buttonNumber) {
        return null;
    }

    public void risingEdge(KAction action) {
    }

    public void longPress(KAction action) {
    }

    public void releasedLong(KAction action) {
        // A long release acts like a short one.
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        KComponent source = action.getSource();
        // The dialog's own OK button closes the dialog. An action button with no current action
        // does nothing.
        if (source == this) {
            hideDialog();
        } else if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if ((buttons[i] != null) && (buttons[i].button == source)) {
                    if (buttons[i].action != null) {
                        mieleAppliance.executeAction(buttons[i].action, buttons[i].button.getText(), this);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the Miele logo brush.
     * 
     * @return The Miele logo brush.
     */
    private static QBrush getMieleLogoBrush() {
        if ((MIELE_LOGO == null) || MIELE_LOGO.isDisposed()) {
            MIELE_LOGO = null;
            // The brush is built only when the cached logo is missing or disposed; otherwise the
            // brush from an earlier call is returned unchanged.
            MIELE_LOGO_BRUSH = (MIELE_LOGO != null) ? new KBrush(MIELE_LOGO.getFrame(0)) : QBrush.NoBrush;
        }
        return MIELE_LOGO_BRUSH;
    }

}
