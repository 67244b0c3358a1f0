/*
 * Links the FAM application to its GUI. It forwards message-list updates to the current
 * FAMApplicationGUI, shows alarm, notice and warning dialogs with sound, and keeps a category in
 * the notification center. The Activator sets up the lifecycle: activatedService stores the
 * context and registers the category, and createApplicationGUI builds a GUI bound to this object.
 * deactivatedGUI then drops the GUI and its cached dialog infos, and deactivatedService clears the
 * context and removes the category.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.faultalarm.FAMFeedbackGUI;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.info.ErrorInfo;
import com.zennotec.cp.app.gui.dialogs.info.NoticeInfo;
import com.zennotec.cp.app.gui.dialogs.info.WarningInfo;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.notification.NotificationCenter;

import java.util.Vector;

public class FAMFeedbackGUIImpl implements FAMFeedbackGUI {
    private Activator activator;
    private ApplicationContext ctx;
    private ApplicationLocalizer localizer;
    /**
     * The id returned by NotificationCenter.addCategory; it is null when no center was tracked at
     * activation or after removeCategory.
     */
    private Integer notifCategoryID;

    private FAMApplicationGUI gui;

    /**
     * One dialog info per type, built on first use and reused for later messages; deactivatedGUI
     * clears them so the next use builds them again.
     */
    private DialogInfo warningDialogInfo;
    private ErrorInfo alarmDialogInfo;
    private NoticeInfo noticeDialogInfo;

    public FAMFeedbackGUIImpl(Activator activator, ApplicationLocalizer localizer) {
        this.activator = activator;
        this.localizer = localizer;

    }

    /**
     * Updates that arrive before a GUI exists or after its window closes are dropped.
     */
    public void refreshMessages(Vector messages) 
	{
        if (gui != null) 
		{
            gui.refreshMessages(messages);
        }
    }

    /**
     * Type 0 shows an alarm, 1 a notice and 2 a warning; other types show nothing. The duration is
     * in minutes, so 3 gives a play time of 180000 ms. Needs ctx from activatedService to pause
     * the screen saver.
     */
    public void showDialog(FAMMessage message, String tone, int acousticAlarmDuration) 
	{
		DialogInfo info;    	
        switch (message.getType()) 
		{
        case 0:
        	info = getAlarmDialogInfo(message);
            break;
        case 1:
            info = getNoticeDialogInfo(message);
            break;
        case 2:
            info = getWarningDialogInfo(message);
            break;
        default:
        	return;
        }
        info.setShouldPlaySound(true);
        info.setSoundFile(tone);
        info.setPlayTime(acousticAlarmDuration * 60 * 1000);
        DialogManager.getInstance().showDialog(info, false, false);
        ctx.pauseScreenSaver();
    }
 
    /**
     * Hides only the dialog infos created since the last deactivatedGUI.
     */
    public void hideDialogs()
	{
        if (warningDialogInfo != null) 
		{
            DialogManager.getInstance().hideDialog(warningDialogInfo);
        }
        if (noticeDialogInfo != null) 
		{
            DialogManager.getInstance().hideDialog(noticeDialogInfo);
        }
        if (alarmDialogInfo != null) 
		{
            DialogManager.getInstance().hideDialog(alarmDialogInfo);
        }
    }

    /**
     * Without message text, the per-channel localized config property is used; channel 4 gives the
     * key "CHANNEL4.TXT_MSG", with "Default.Text" and "<Text>" passed as further arguments.
     */
    private String getMessage(FAMMessage message) 
	{
        String messageText = message.getMessageText();
        return messageText != null ? messageText : localizer.getLocalizedConfigProperty("CHANNEL" + message.getChannelID() + "." + "TXT_MSG", "Default.Text", "<Text>");
    }

    /**
     * Always returns the same cached object, so a second warning overwrites the timestamp, text
     * and subtype of the first.
     */
    private DialogInfo getWarningDialogInfo(FAMMessage message) {
        if (warningDialogInfo == null) 
		{
          	warningDialogInfo = new WarningInfo("CP-MSGCNTR");
			warningDialogInfo.setTitle(localizer.getLocalizedProperty("Dialog.Title.Warning"));
			warningDialogInfo.setButtonText(localizer.getLocalizedProperty("Dialog.Button.OK"));
        }
        warningDialogInfo.setTimestamp(message.getCauseTime());
        warningDialogInfo.setMessage(getMessage(message));
	    warningDialogInfo.setAppSubType("CHANNEL" + message.getChannelID());
        return warningDialogInfo;
    }

    private DialogInfo getAlarmDialogInfo(FAMMessage message) 
	{
        if (alarmDialogInfo == null) 
		{
            alarmDialogInfo = new ErrorInfo("CP-MSGCNTR");
			alarmDialogInfo.setTitle(localizer.getLocalizedProperty("Dialog.Title.Alarm"));
			alarmDialogInfo.setButtonText(localizer.getLocalizedProperty("Dialog.Button.OK"));
        }
        alarmDialogInfo.setTimestamp(message.getCauseTime());
        alarmDialogInfo.setMessage(getMessage(message));
	    alarmDialogInfo.setAppSubType("CHANNEL" + message.getChannelID());
        return alarmDialogInfo;
    }

     private DialogInfo getNoticeDialogInfo(FAMMessage message) {
        if (noticeDialogInfo == null) {
            noticeDialogInfo = new NoticeInfo("CP-MSGCNTR");
			noticeDialogInfo.setTitle(localizer.getLocalizedProperty("Dialog.Title.Notice"));
			noticeDialogInfo.setButtonText(localizer.getLocalizedProperty("Dialog.Button.OK"));
		}
        noticeDialogInfo.setTimestamp(message.getCauseTime());
        noticeDialogInfo.setMessage(getMessage(message));
	    noticeDialogInfo.setAppSubType("CHANNEL" + message.getChannelID());
        return noticeDialogInfo;
    }

    public Integer getNotificationCategoryId() {
        return notifCategoryID;
    }

    /**
     * The new GUI takes the context stored by activatedService and becomes the target of
     * refreshMessages.
     */
    ApplicationGUI createApplicationGUI() {
        this.gui = new FAMApplicationGUI(ctx, this);
        return gui;
    }

    /**
     * The category is registered only if a notification center is tracked at this moment; a center
     * that appears later gets no category.
     */
    void activatedService(ApplicationContext ctx) {
        this.ctx = ctx;
        if (activator.getNotificationCenter() != null) {
            this.notifCategoryID = new Integer(activator.getNotificationCenter().addCategory(new FAMNotificationCategory(ctx)));
        }

    }

    void deactivatedService() {
        ctx = null;
        removeCategory(activator.getNotificationCenter());
    }

    /**
     * Clearing the id makes repeated calls harmless, for example removedService followed by
     * deactivatedService removes the category once.
     */
    void removeCategory(NotificationCenter notificationCenter) {
        if (notifCategoryID != null && notificationCenter != null) {
            notificationCenter.removeCategory(notifCategoryID);
            notifCategoryID = null;
        }
    }

    void deactivatedGUI() {
        this.gui = null;
        warningDialogInfo = null;
        alarmDialogInfo = null;
        noticeDialogInfo = null;
    }

}
