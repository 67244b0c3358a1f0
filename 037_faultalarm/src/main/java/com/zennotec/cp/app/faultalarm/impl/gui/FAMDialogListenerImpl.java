package com.zennotec.cp.app.faultalarm.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.faultalarm.impl.FAMDialogListener;
import com.zennotec.cp.app.faultalarm.impl.FAMMessage;
import com.zennotec.cp.app.faultalarm.impl.logic.FAMWrapper;
import com.zennotec.cp.app.gui.dialogs.AlarmDialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.DateUtils;

import java.util.Date;

/**
 * Implementation of the {@link FAMDialogListener} which shows a dialog 
 * as response of new messages.<br>
 * Further, it stores the {@link DialogInfo}s of the shown dialogs to allow 
 * hiding them.
 * 
 */
public class FAMDialogListenerImpl 
implements FAMDialogListener {

    
	/**
	 * The wrapper is cast to both KApplication and DefaultCPConfigurable when building dialogs, so
	 * whatever is passed to setWrapper must be an instance of both, or the first dialog throws a
	 * ClassCastException.
	 */
	private FAMWrapper famWrapper;
	private WarningDialogInfo warningDialogInfo;
    private DialogInfo noticeDialogInfo;
    private AlarmDialogInfo alarmDialogInfo;
    /**
     * One Date object is shared by all three dialog kinds. Each init method either creates it or
     * resets its time, so it only holds the cause time of the message handled most recently.
     */
    private Date date;

    /**
     * Sets the {@link FAMWrapper} of this listener.
     * 
     * @param famWrapper
     *            The {@link FAMWrapper} which allows to receive some resp.&nbsp;values 
     *            for the {@link DialogInfo}s.
     * @see FAMWrapper
     */
    public void setWrapper(FAMWrapper famWrapper) {
        this.famWrapper = famWrapper;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.faultalarm.impl.FAMDialogListener#showDialog(
     * com.zennotec.cp.app.faultalarm.impl.FAMMessage, java.lang.String, int, int)
     */
    public void showDialog(FAMMessage message, String tone, int volume, int acousticAlarmDuration) {  
    	DialogInfo usedInfo;
        // Type 0 is an alarm, 1 a notice and 2 a warning. Any other type returns before the sound
        // settings are applied, so no dialog is shown.
        switch (message.getType()) {
        case 0: // alarm
            initAlarmDialogInfo(message);
            usedInfo = this.alarmDialogInfo;
            break;
        case 1: // notice
            initNoticeDialogInfo(message);
            usedInfo = this.noticeDialogInfo;
            break;
        case 2: // warning
            initWarningDialogInfo(message);
            usedInfo = this.warningDialogInfo;
            break;
        default:
        	return;
        }

        // Set the sound info (duration is given in minutes)
        usedInfo.setSoundFile(tone);
        // The duration arrives in minutes and the dialog expects milliseconds, so 2 minutes
        // becomes 120000. The product is an int, so it wraps for values above about 35791 minutes.
        usedInfo.setPlayTime(acousticAlarmDuration * 60000);
        usedInfo.setVolume(volume);
		// Show the dialog
        DialogManager.getInstance().showDialog(usedInfo, false, false);

    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.faultalarm.impl.FAMDialogListener#destroy()
     */
    public void destroy() {
        this.famWrapper = null;
        // Dialogs are hidden before their infos are cleared, because hideDialogs skips any info
        // that is already null.
        hideDialogs();
        this.warningDialogInfo = null;
        this.noticeDialogInfo = null;
        this.alarmDialogInfo = null;
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.faultalarm.impl.FAMDialogListener#hideDialogs()
     */
    public void hideDialogs() {
        // Each info exists only after a message of its type has been shown once, so the null
        // checks let this run before any dialog has appeared.
        if (this.warningDialogInfo != null) {
        	DialogManager.getInstance().hideDialog(warningDialogInfo);
        }
        if (this.noticeDialogInfo != null) {
        	DialogManager.getInstance().hideDialog(noticeDialogInfo);
        }
        if (this.alarmDialogInfo != null) {
        	DialogManager.getInstance().hideDialog(alarmDialogInfo);
        }
    }

    /**
     * A text carried by the message wins. Otherwise the text is read from the per-channel key,
     * e.g. channel 4 gives "CHANNEL4.TXT_MSG", falling back to "Default.Text" and then to
     * "<Text>".
     */
    private String getMessage(FAMMessage message) {
        String text = message.getMessageText();
        
        // This branch needs the wrapper, so it fails after destroy has cleared it.
        if (text == null) {
            // Get the message from the properties.
            text = ((KApplication)this.famWrapper).getLocalizedConfigProperty(
            		"CHANNEL" + message.getChannelID() + "." + "TXT_MSG",
                    "Default.Text", "<Text>");
        }
        return text;
    }

    private void initWarningDialogInfo(FAMMessage message) {
        long causeTime = message.getCauseTime();

        // The info, with its title and button text, is built once and reused for every later
        // warning. Only the date, message and channel change per message.
        if (this.warningDialogInfo == null) {
            this.warningDialogInfo = new WarningDialogInfo(2, ((DefaultCPConfigurable)this.famWrapper).getType());
            this.warningDialogInfo.setTitle(((KApplication)this.famWrapper).getLocalizedProperty("Dialog.Title.Warning"));
            this.warningDialogInfo.setButtonText(((KApplication)this.famWrapper).getLocalizedProperty("Dialog.Button.OK"));
            // The first time : create the date object.
            this.date = new Date(causeTime);
        } else {
            // Else only an update for the date object
            this.date.setTime(causeTime);
        }
  
        this.warningDialogInfo.setDate(DateUtils.getDateTimeStamp(this.date, false));
        this.warningDialogInfo.setMessage(getMessage(message));
        // The subtype carries the channel, e.g. "CHANNEL4".
        this.warningDialogInfo.setAppSubType("CHANNEL" + message.getChannelID());

    }

    private void initAlarmDialogInfo(FAMMessage message) {
        long causeTime = message.getCauseTime();

        // Built once like the warning info. Only the date, message and channel are updated for
        // each later alarm.
        if (this.alarmDialogInfo == null) {
            this.alarmDialogInfo = new AlarmDialogInfo(((DefaultCPConfigurable)this.famWrapper).getType());
            this.alarmDialogInfo.setTitle(((KApplication)this.famWrapper).getLocalizedProperty("Dialog.Title.Alarm"));
            this.alarmDialogInfo.setButtonText(((KApplication)this.famWrapper).getLocalizedProperty("Dialog.Button.OK"));
            // The first time : create the date object.
            this.date = new Date(causeTime);
        } else {
            // Else only an update for the date object
            this.date.setTime(causeTime);
        }
  
        this.alarmDialogInfo.setDate(DateUtils.getDateTimeStamp(this.date, false));
        this.alarmDialogInfo.setMessage(getMessage(message));
        this.alarmDialogInfo.setAppSubType("CHANNEL" + message.getChannelID());

    }

    private void initNoticeDialogInfo(FAMMessage message) {
        long causeTime = message.getCauseTime();

        // The notice uses a plain DialogInfo created with type 3, unlike the warning, which is
        // created with type 2.
        if (this.noticeDialogInfo == null) {
            this.noticeDialogInfo = new DialogInfo(3, ((DefaultCPConfigurable)this.famWrapper).getType());
            this.noticeDialogInfo.setTitle(((KApplication)this.famWrapper).getLocalizedProperty("Dialog.Title.Notice"));
            this.noticeDialogInfo.setButtonText(((KApplication)this.famWrapper).getLocalizedProperty("Dialog.Button.OK"));
            // The first time : create the date object.
            this.date = new Date(causeTime);
        } else {
            // Else only an update for the date object
            this.date.setTime(causeTime);
        }
  
        this.noticeDialogInfo.setDate(DateUtils.getDateTimeStamp(this.date, false));
        this.noticeDialogInfo.setMessage(getMessage(message));
        this.noticeDialogInfo.setAppSubType("CHANNEL" + message.getChannelID());

    }

}
