package com.zennotec.cp.app.gui.dialogs.info;

import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.dialogs.DialogUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

import java.io.File;

/**
 * Object containing information to initialize a dialog: texts, icons,
 * sound, content types and the place where the user's result is stored.
 * 
 * Some values can be loaded automatically from resource configurations
 * using {@link com.zennotec.cp.app.gui.skin.KSkinManager} (e.g. icon of the dialog).
 */
public class DialogInfo {

	
	//dialog type
	private final int type;

	//application type that wants to use the dialog
	private final String appType;
	/**
	 * Fixed at construction, like type and appType.
	 */
	private final boolean isSystemDialog;
	//subtype of the dialog according application specification
	private String appSubType;

	//priority of the dialog
	private int priority;

	//whether dialog is auto hiding
	private boolean isAutoHide;
	//timeout value after dialog should auto hide
	private int autoHideTimeout;

	//title of the dialog
	private String title;
	//info text item in dialog's header
	private String headerInfo;
	//text message of the dialog
	private String message;
	//button text of the dialog if needed
	private String buttonText;
	private String rightButtonText;
	//preferred animated button images
	private KMultipartImage leftButtonIcon;
	private KMultipartImage rightButtonIcon;
	//icon to be shown if it's needed in dialog or his header
	private QPixmap icon;
	//icon Id for automatic loading image using {@link KSkinManager}
	private String iconId;
	
	private QPixmap statusIcon;
	
	//timestamp when dialog's information was created
	private long timestamp;
	//should play sound if is assigned or not
	private boolean shouldPlaySound;
	//sound file to be played
	private String soundFile;
	//how long should sound be played
	private int playTime = -1;
	private boolean forceStopSound = false;
	
	//type of header content to be shown
	private int headerContentType;
	//type of central area content to be shown
	private int mainAreaContentType;
	//type of footer area content to be shown
	private int footerContentType;
	//type of separator to be shown
	private int separatorContentType;
	//type of background fog to be shown
	private int backgroundFogContentType;
	private QColor fogColor;
	
	private KActionListener listener;
	//place where buttons click results should be stored
	private Object result;

	/**
	 * Creates information related to particular application dialog.
	 * 
	 * @param type				Dialog type
	 * @param appType			Application type
	 */
	public DialogInfo(int type, String appType) {
		this(type, appType, false);
	}

	/**
	 * Creates information related to particular dialog.
	 * 
	 * @param type				Dialog type
	 * @param appType			Application type
	 * @param isSystemDialog	Whether is a system or application dialog
	 */
	public DialogInfo(int type, String appType, boolean isSystemDialog) {
		this.type = type;
		// Null is stored as an empty string, so getAppType never returns null.
		this.appType = (appType != null) ? appType : "";
		this.isSystemDialog = isSystemDialog;
		appSubType = "";
		isAutoHide = true;
		
		// Defaults to creation time, which getHeaderInfo formats when no header text is set.
		timestamp = System.currentTimeMillis();
	}
	
	/**
	 * The dialog type of this information
	 * 
	 * @return					Dialog type
	 */
	public int getType() {
		return type;
	}

	/**
	 * The application type of this information
	 * 
	 * @return					Application type
	 */
	public final String getAppType() {
		return appType;
	}

	/**
	 * Is an information created for a system or an application dialog.
	 * 
	 * @return					Whether is a system or application dialog
	 */
	public boolean isSystemDialog() {
		return isSystemDialog;
	}

	/**
	 * The application subtype of this information
	 * 
	 * @return					Application subtype
	 */
	public final String getAppSubType() {
		return appSubType;
	}

	/**
	 * Sets application subtype of this information; null is stored
	 * as an empty string.
	 *  
	 * @param appSubType		Application subtype
	 */
	public final void setAppSubType(String appSubType) {
		this.appSubType = (appSubType != null) ? appSubType : "";
	}
	
	/**
	 * Gets priority of this information.
	 * 
	 * @return					Information priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Sets priority value of this information.
	 * 
	 * @param priority			Information priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Gets title text to be shown.
	 * 
	 * @return					Title text
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets title text to be shown in header of
	 * resulting dialog.
	 * 
	 * @param title				Title text
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets dialog message text.
	 * 
	 * @return					Dialog message text
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets dialog message text.
	 * 
	 * @param message			Dialog message text
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Gets text of the OK button.
	 * 
	 * @return					OK button text
	 */
	public String getButtonText() {
		return buttonText;
	}

	/**
	 * Sets text which will appear on the OK button if it is
	 * present dialog.
	 * 
	 * @param buttonText		OK button text
	 */
	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	/**
	 * @see DialogInfo#getButtonText()
	 * 
	 * @return					Left button text
	 */
	public String getLeftButtonText() {
		// Left and right names share one field with the OK button text, so setting either
		// overwrites the other.
		return buttonText;
	}

	/**
	 * @see DialogInfo#setButtonText(String)
	 * 
	 * @param leftButtonText	Left button text
	 */
	public void setLeftButtonText(String leftButtonText) {
		this.buttonText = leftButtonText;
	}

	/**
	 * Gets text of the right button.
	 * 
	 * @return					Right button text
	 */
	public String getRightButtonText() {
		return rightButtonText;
	}

	/**
	 * Sets text which will appear on the Cancel button if it is
	 * present dialog.
	 * 
	 * @param rightButtonText	Right button text
	 */
	public void setRightButtonText(String rightButtonText) {
		this.rightButtonText = rightButtonText;
	}

	/**
	 * Gets icon to be shown on the left OK button.
	 * 
	 * @return					Left button icon
	 */
	public KMultipartImage getLeftButtonIcon() {
		return this.leftButtonIcon;
	}

	/**
	 * Sets icon to be shown on the left OK button if it
	 * requires some image except textual label.
	 * 
	 * @param leftButtonIcon	Left button icon
	 */
	public void setLeftButtonIcon(KMultipartImage leftButtonIcon){
		this.leftButtonIcon = leftButtonIcon;
	}
	
	/**
	 * Gets right icon to be shown on the right Cancel button.
	 * 
	 * @return					Right button icon
	 */
	public KMultipartImage getRightButtonIcon() {
		return this.rightButtonIcon;
	}

	/**
	 * Sets icon to be shown on the right Cancel button if it
	 * requires some image except textual label.
	 * 
	 * @param rightButtonIcon	Right button icon
	 */
	public void setRightButtonIcon(KMultipartImage rightButtonIcon){
		this.rightButtonIcon = rightButtonIcon;
	}

	/**
	 * Gets info text for the dialog's header; if none is set,
	 * the formatted timestamp is returned.
	 * 
	 * @return					Header info text
	 */
	public String getHeaderInfo() {
		if (headerInfo != null) {
			return headerInfo;
		} else
			return (timestamp > 0) ? DateUtils.getDateTimeStamp(timestamp, true) : null;
	}

	/**
	 * Sets info text for the dialog's header.
	 * 
	 * @param headerInfo		Header info text
	 */
	public void setHeaderInfo(String headerInfo) {
		this.headerInfo = headerInfo;
	}
	
	public QPixmap getHeaderStatusIcon() {
		return statusIcon;
	}
	
	public void setHeaderStatusIcon(QPixmap statusIcon) {
		this.statusIcon = statusIcon;
	}

	/**
	 * Gets the dialog's icon; if it is not set yet but an icon Id is,
	 * the icon is loaded from the skin.
	 * 
	 * @return					Dialog's icon
	 */
	public QPixmap getIcon() {
		if ((icon == null) && iconId != null) {
			// Loaded lazily once; if the skin returns null, the load is retried on each call.
			setIcon(KSkinManager.getImage("11", iconId));
		}
		return icon;
	}

	/**
	 * Sets the dialog's icon.
	 * 
	 * @param icon				Dialog's icon
	 */
	public void setIcon(QPixmap icon) {
		this.icon = icon;
	}
	
	/**
	 * Gets Id of the icon to be loaded.
	 * 
	 * @return					Icon Id
	 */
	public String getIconId() {
		return iconId;
	}

	/**
	 * Sets Id of the icon to be loaded.
	 * 
	 * @param iconId			Icon Id
	 */
	public void setIconId(String iconId) {
		this.iconId = iconId;
	}
	
	/**
	 * Sets the dialog's icon from the first frame of a multipart image.
	 * 
	 * @param icon				Multipart image
	 */
	public void setIcon(KMultipartImage icon) {
		// Only the first frame is kept; a null or frameless image clears the icon.
		this.icon = (icon != null && icon.frameCount() != 0) ? icon.getFrame(0) : null;
	}
	
	/**
	 * Gets listener to be hooked up with if it is possible.
	 * 
	 * @return					Action listener
	 */
	public KActionListener getListener() {
		return listener;
	}

	/**
	 * Sets listener to be hooked up with. 
	 * 
	 * @param listener			Action listener
	 */
	public void setListener(KActionListener listener) {
		this.listener = listener;
	}

	public int getHeaderContentType() {
		return headerContentType;
	}
	
	/**
	 * Sets content types of the header.
	 * 
	 * @param headerContentType	Header content type
	 */
	protected void setHeaderContentType(int headerContentType) {
		this.headerContentType = headerContentType;
	}

	public int getMainAreaContentType() {
		return mainAreaContentType;
	}
	
	/**
	 * Sets content type for central area of the dialog.
	 * 
	 * @param mainAreaContentType	Main area content type
	 */
	protected void setMainAreaContentType(int mainAreaContentType) {
		this.mainAreaContentType = mainAreaContentType;
	}

	public int getFooterContentType() {
		return footerContentType;
	}
	
	protected void setFooterContentType(int footerContentType) {
		this.footerContentType = footerContentType;
	}

	public int getSeparatorContentType() {
		return separatorContentType;
	}
	
	protected void setSeparatorContentType(int separatorContentType) {
		this.separatorContentType = separatorContentType;
	}

	public int getBackgroundFogContentType() {
		return backgroundFogContentType;
	}
	
	protected void setBackgroundFogContentType(int backgroundFogContentType) {
		this.backgroundFogContentType = backgroundFogContentType;
	}

	/**
	 * Retrieves the result of the user's interaction with the dialog.
	 * 
	 * @return					User's interaction results
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * Sets user's selection result.
	 * 
	 * @param value				User's interaction results
	 */
	public void setResult(Object value) {
		this.result = value;
	}

	public boolean isAutoHide() {
		return isAutoHide;
	}
	
	public void setAutoHide(boolean autoHide) {
		this.isAutoHide = autoHide;
	}

	public int getAutoHideTimeout() {
		return autoHideTimeout;
	}
	
	public void setAutoHideTimeout(int autoHideTimeout) {
		this.autoHideTimeout = autoHideTimeout;
	}

	/**
	 * Retrieves timestamp of dialog information.
	 * 
	 * @return					Dialog time stamp in milliseconds
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets time stamp of dialog information. A value of zero or less
	 * means no header info is derived from it.
	 * 
	 * @param timestamp			Dialog time stamp in milliseconds
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSoundFile() {
		return this.soundFile;
	}
	
	/**
	 * Sets sound file to be played while dialog is shown.
	 * 
	 * @see #playTime
	 * @see #forceStopSound
	 * 
	 * @param soundFile			File name of the sound to be played
	 */
	public void setSoundFile(String soundFile) {
		this.soundFile = soundFile;
	}

	/**
	 * Retrieves how long the sound of this dialog information should be played.
	 * 
	 * @see #setSoundFile(String)
	 * 
	 * @return					How long should sound be played
	 */
	public int getPlayTime() {
		return playTime;
	}

	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	public QColor getFogColor() {
		return fogColor;
	}

	public void setFogColor(QColor fogColor) {
		this.fogColor = fogColor;
	}

	/**
	 * Gets value which says if sound should be played.
	 * 
	 * @return					Whether sound should be played
	 */
	public boolean isShouldPlaySound() {
		return shouldPlaySound;
	}

	/**
	 * Sets whether the assigned {@link #soundFile} should be played.
	 * 
	 * @param play				Whether sound should be played
	 */
	public void setShouldPlaySound(boolean play) {
		this.shouldPlaySound = play;
	}

	public boolean isForceStopSound() {
		return forceStopSound;
	}

	public void setForceStopSound(boolean forceStopSound) {
		this.forceStopSound = forceStopSound;
	}

	/**
	 * DialogInfo does not implement Cloneable, so Object.clone throws CloneNotSupportedException
	 * unless a subclass implements it.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String toString() {
		return new StringBuffer().append("dialogInfo:").
				append(DialogUtils.typeToString(type)).
				append(", app:").append(appType).
				append(", title: [\"").append(title).append("\"]").
				toString();
	}
	
	public static final String getSoundFilePath(String filename) {
		// Resolved against the "mbs.cp.static.resources" property, else a relative default, so the
		// default depends on the working directory.
		String result = System.getProperty("mbs.cp.static.resources", "../../../resources") + "/sounds/" + filename;
		
		try {
			return new File(result).getAbsolutePath();
		} catch (Exception e) {
			// On failure the unresolved path is returned, so callers always get a path.
			e.printStackTrace();
			return result;
		} 
	}

}
