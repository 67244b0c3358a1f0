/*
 * Runs the full-screen e-mail screen: a message list, a reader for one message, and replies sent
 * either as a drawing saved to PNG or as a voice recording. mainPanel always keeps the page title
 * as child 0 and shows exactly one content panel as child 1, so every view switch removes child 1
 * and adds the next panel. init must run first, because it builds every panel and registers the
 * view with the listener, which dispose clears again. A reply is sent on a background runnable,
 * and the view also acts as that send's ProgressMonitor. Progress updates fill the bar, and the
 * final done call returns to the list and shows the success dialog.
 */
package com.zennotec.cp.app.email.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.appmodel.VoiceMessageApplication;
import com.zennotec.cp.app.email.EMail;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KImageCompose;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.EMailSelectionList;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.pm.ProgressMonitor;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.utils.imageencoder.png.PngEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the UI, the action listener for every button and compose panel, and the progress monitor
 * of its own send jobs.
 */
public class EMailFullScreenView extends KFullScreenApplication implements ProgressMonitor, KImages, KSections,
	KColors, KActionListener
{
	/**
	 * Resource keys looked up through getLocalizedProperty; NEXT shares its key with EMAIL_SEND,
	 * and CANCEL shares its key with EMAIL_CANCEL.
	 */
	public static final String EMAIL_TITLE_RES = "TITLE";
	public static final String EMAIL_UPDATE_RES = "Email.Button.Update";
	public static final String EMAIL_READ_RES = "Email.Button.Read";
	public static final String EMAIL_VIEW_RES = "Email.Button.Overview";
	public static final String EMAIL_DRAW_RES = "Email.Button.Reply.Drawing";
	public static final String EMAIL_VOICE_RES = "Email.Button.Reply.Voice";
	public static final String EMAIL_ERASER = "Email.Button.Eraser";
	public static final String EMAIL_CANCEL = "Email.Button.Cancel";
	public static final String EMAIL_SEND = "Email.Button.Send";
	public static final String EMAIL_STOP = "Email.Button.Stop";
    public static final String EMAIL_OK = "Email.Button.OK";
	public static final String BACK = "Email.Button.Back";
	public static final String RECORD = "Email.Button.Record";
	public static final String STOP_RECORD = "Email.Button.StopRecord";
	public static final String CANCEL = "Email.Button.Cancel";
	public static final String PLAY = "Email.Button.Play";
	public static final String NEXT = "Email.Button.Send";
	public static final String STOP = "Email.Button.Stop.Playback";
	public static final String PAUSE = "Email.Button.Pause";
	public static final String RESUME = "Email.Button.Resume";
	public static final String RECORD_HEADLINE = "Email.Button.RecordHeadline";
	public static final String RECORDING_FINISHED = "BUTTON.FINISHED_RECORDING";
	public static final String MICROPHONE = "Email.Button.Microphone";
	public static final String PLAYBACK = "Email.Button.Playback";
	public static final String NOICE_LEVEL = "Email.Button.NoiceLevel";
	public static final String EMAIL_SENDER_RES = "Email.Header.Sender";
	public static final String EMAIL_SUBJECT_RES = "Email.Header.Subject";
	public static final String EMAIL_DATE_RES = "Email.Header.Date";
	public static final String EMAIL_TIME_RES = "Email.Header.Time";
	public static final String EMAIL_SUCCESS = "Email.Label.Success";
	public static final String EMAIL_SENDING_TO = "Email.Label.SendingTo";
	public static final String EMAIL_RE = "Email.Label.Re";
	public static final String EMAIL_RE_BODY_IMAGE = "Email.Label.Re.Body.Image";
	public static final String EMAIL_RE_BODY_VOICE = "Email.Label.Re.Body.Voice";
    public static final String EMAIL_READING_MESSAGE_DIALOG = "EMail.Message.WAITING_TO_READ";

	/**
	 * The right-hand button column starts at x 597 and is 191 wide, so it ends at 788, the full
	 * panel width; the lists are 589 wide, leaving an 8 pixel gap.
	 */
	public static final int BUTTON_WIDTH = 191;
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_VERTICAL_GAP = 5;
	public static final int BUTTON_X = 597;

	/**
	 * Child 0 is the page title and child 1 is the panel on display.
	 */
	protected KPanel mainPanel;
	
	protected KPanel overviewPanel;
	protected KPanel messagePanel;
	protected KPanel sendingPanel;
	protected KImageCompose drawingPanel;
	protected PComponent recordingPanel;

	protected KSelectionList messageList;
	protected KPushButton update;
	protected KPushButton read;
	
	protected KSelectionList messageBody;
	protected KPushButton overview;
	protected KPushButton replyDrawing;
	protected KPushButton replyVoice;
	
	protected KProgressBar progress;
	protected KLabel sendingMessage;
	protected KLabel progressValue;
	protected KPushButton stopSending;

	/**
	 * Each row of messageList carries the message id in column 6, which is how rows are matched
	 * back to entries of this array.
	 */
	protected EMailMessage[] messages;
	protected Image attachHeader;
	protected Image attachList;
	protected Image newMail;
	protected EMailListener listener;

	/**
	 * Used only by getState; it recreates them if they are null.
	 */
	private SimpleDateFormat dateFormat=new SimpleDateFormat("dd.MM.yy");
	private SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");

	/**
	 * PNG file written for a drawing reply; done deletes it after a "Sending" task finishes.
	 */
	private File currentMail;
	private Activator activator;
	private EMail email;
	private DialogInfo dialogInfo;
	/**
	 * Set by readEmail; both reply paths take the return address and subject from it.
	 */
	private EMailMessage currentMessage;
	private VoiceMessageApplication voiceApplication;
	private String waveFilePath;
	/**
	 * Tells the stop handler which compose panel to go back to: the drawing panel when true, the
	 * recording panel when false.
	 */
	private boolean replyImage = false;

	/**
	 * Set by dispose and cleared by init; error handlers on background paths check it before
	 * switching panels.
	 */
	private boolean isDisposed = false;
	
	/**
	 * Assigned inside init as the last recording-panel string, with a "#DATE#" placeholder left in
	 * the text.
	 */
	protected String finishedRecording;
	/**
	 * Last percentage shown in progressValue.
	 */
	int value = 0;
	
	public EMailFullScreenView(Activator activator, String appType, EMailListener emailListener){
		super(appType);
		listener = emailListener;
		this.activator = activator;
	}

	public void setEMail(EMail email){
		this.email = email;
	}
	
	/**
	 * Before init, only the array is stored, and init lists it later; after init the list is
	 * rebuilt, and the row with the previously highlighted message id stays highlighted.
	 */
	public void setEMailMessages(EMailMessage[] messages){
		this.messages = messages;
		if(messageList != null)
		{
			Object[] info = messageList.getRow(messageList.getHighlightedRow());
			//add first in list in case nothing is selected
			messageList.removeAllData(false);
			// Passes the old row's id so addMessages can find the same message again, even if its
			// position changed; with no row, row 0 is highlighted.
			addMessages(info != null ? (String)info[6] : null);
		}
	}
	
	/**
	 * Clears the listener's link to this view and turns its sound level off before the panels are
	 * disposed; hideDialog also nulls dialogInfo, so showDialog does nothing until init runs
	 * again.
	 */
	public void dispose(){
		super.dispose();
		isDisposed = true;
		if(listener != null)
		{
			listener.changeSoundLevel(false);
		    listener.setView(null);
		}
		if(overviewPanel!=null && !overviewPanel.isDisposed()){
			overviewPanel.dispose();
			overviewPanel = null;
		}
		if(messagePanel != null && !messagePanel.isDisposed()){
			messagePanel.dispose();
			messagePanel = null;
		}
		if(drawingPanel!=null && !drawingPanel.isDisposed()){
			drawingPanel.dispose();
			drawingPanel = null;
		}
		if(recordingPanel != null){
			recordingPanel.dispose();
			recordingPanel = null;
		}
		if(sendingPanel != null && !sendingPanel.isDisposed()){
			sendingPanel.dispose();
			sendingPanel = null;
		}
		if(mainPanel != null && !mainPanel.isDisposed()){
			mainPanel.dispose();
			mainPanel = null;
		}
		if(voiceApplication != null)
		{
			voiceApplication.setKActionListener(null);
			voiceApplication = null;
		}
		hideDialog();
		messages = null;
		listener = null;
		attachHeader = null;
		attachList = null;		
		newMail =null;

	}
	
	public String getName() {
		return "E-mail";
	}

	public PComponent getUI() {
		return mainPanel;
	}

	private KPageTitle createPageTitle() {
		KPageTitle title = new KPageTitle(getLocalizedProperty(EMAIL_TITLE_RES), Insets.getInsets(2,0,9,4));
		return title;
	}
	
	/**
	 * 589 by 319 fills the content area left of the button column and matches the 319 height of
	 * the content panels.
	 */
	private KSelectionList createList(int type) {
		KSelectionList list = new KSelectionList(type);
		list.setBounds(0,0, 589, 319);
		return list;
	}
	
	/**
	 * Builds every panel in one pass but attaches only the overview; the message, drawing,
	 * recording and sending panels are added later by the handlers. listener is used here without
	 * a null check, so it must be set.
	 */
	public void init() {
		isDisposed = false;
		dialogInfo = new DialogInfo(3, getType());
		dialogInfo.setAppSubType(EMAIL_SUCCESS);
		dialogInfo.setMessage(getLocalizedProperty(EMAIL_SUCCESS));
		dialogInfo.setButtonText(getLocalizedProperty(EMAIL_OK));
		
		listener.setView(this);

		// create main panel
		mainPanel = new KPanel(null, "Main email panel");
		mainPanel.setBounds(0,0, 788, 346);
		mainPanel.add(createPageTitle());

		// draw overview
		overviewPanel = new KPanel(null, "Overview panel");
		overviewPanel.setBounds(0,27, 788, 319);
		newMail = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_new");
		attachList = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_attach");
		attachHeader = ImageManager.getImage("11_listicons-CP_LIST", "header", "CP_LIST_attach_header");
		
		messageList = createList(42);
		String subject = getLocalizedProperty(EMAIL_SUBJECT_RES);
		String sender = getLocalizedProperty(EMAIL_SENDER_RES);
		String date = getLocalizedProperty(EMAIL_DATE_RES);
		String time = getLocalizedProperty(EMAIL_TIME_RES);
		// Six headers for the six visible columns: new-mail icon, subject, sender, date, time and
		// attachment icon; the seventh row entry, the message id, has no header.
		messageList.setHeaders(new Object[] {"", subject, sender, date, time, attachHeader});


		overviewPanel.add(messageList);
		
		
		update = new KPushButton(getLocalizedProperty(EMAIL_UPDATE_RES), false, true);
		update.setBounds(BUTTON_X, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
		update.addKActionListener(this);
		overviewPanel.add(update);
		
		read = new KPushButton(getLocalizedProperty(EMAIL_READ_RES), false, true);
		read.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
		read.addKActionListener(this);
		read.setLinkButton();
		overviewPanel.add(read);
		
		// Fills the list from any messages set before init, highlighting row 0.
		addMessages(null); //first in list
		
		mainPanel.add(overviewPanel);

		//message panel - is added in showMessage() method
		messagePanel = new KPanel(null, "Message panel");
		messagePanel.setBounds(0,27, 788, 319);	
		
		// draw message
		messageBody = createList(43);
		messagePanel.add(messageBody);		

		overview = new KPushButton(getLocalizedProperty(EMAIL_VIEW_RES), false, true);
		overview.setBounds(BUTTON_X, 162, BUTTON_WIDTH, BUTTON_HEIGHT);
		overview.addKActionListener(this);
		messagePanel.add(overview);
		
		replyDrawing = new KPushButton(getLocalizedProperty(EMAIL_DRAW_RES), false, true);
		replyDrawing.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
		replyDrawing.addKActionListener(this);
		replyDrawing.setLinkButton();
		messagePanel.add(replyDrawing);
		
		replyVoice = new KPushButton(getLocalizedProperty(EMAIL_VOICE_RES), false, true);
		replyVoice.setBounds(BUTTON_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
		replyVoice.addKActionListener(this);
		replyVoice.setLinkButton();
		messagePanel.add(replyVoice);
		
		//drawingPanel 	
		drawingPanel = new KImageCompose();
		drawingPanel.setButtonsText(new String[] {
				getLocalizedProperty(EMAIL_ERASER),
				getLocalizedProperty(EMAIL_CANCEL),
				getLocalizedProperty(EMAIL_SEND)
			});
		drawingPanel.setKActionListener(this);
		KImageCompose.setCurrentColor(KImageCompose.getFirstColor());
		
		// Each reply button is enabled only when the matching app exists; replyVoice also needs
		// that app to be a VoiceMessageApplication, because its handler uses voiceApplication.
		replyDrawing.setEnabled(activator.getImageMessageApp() != null);
        KApplication voiceMessageApp = activator.getVoiceMessageApp();
		replyVoice.setEnabled(voiceMessageApp instanceof VoiceMessageApplication);
		// The recording panel exists only when the voice app is a VoiceMessageApplication.
		// replyVoice is enabled only in that case, because its handler uses voiceApplication.
		if(voiceMessageApp != null && voiceMessageApp instanceof VoiceMessageApplication)
		{
	    	// Maximum recording length, with 60 passed as the fallback; it is inserted into the
	    	// record headline text.
	    	byte maxLen = ((KApplication)voiceMessageApp).getByte("MAX_REC_LENGTH",(byte)60);
	    
	    	// Labels are passed by position to getRecordingPanel, so their order must stay as it
	    	// is.
	    	String[] stringValues = {
	                getLocalizedProperty(BACK),
	                getLocalizedProperty(RECORD),
	                getLocalizedProperty(STOP_RECORD),
                    getLocalizedProperty(CANCEL),
	                getLocalizedProperty(PLAY),
	                getLocalizedProperty(NEXT),
	                getLocalizedProperty(STOP),
	                getLocalizedProperty(PAUSE),
	                getLocalizedProperty(RESUME),
	                getLocalizedProperty(RECORD_HEADLINE, new Integer[]{new Integer(maxLen)}),
	                getLocalizedProperty(MICROPHONE),
	                getLocalizedProperty(PLAYBACK),
	                getLocalizedProperty(NOICE_LEVEL),
	                finishedRecording = voiceMessageApp.getLocalizedProperty("BUTTON.NEWMEMO") + " " + "#DATE#"
	            };
            voiceApplication = ((VoiceMessageApplication)voiceMessageApp);
	    	recordingPanel = voiceApplication.getRecordingPanel(stringValues);
	    	recordingPanel.setLocation(0,27);
	    	voiceApplication.setKActionListener(this);
	    	// The recorded file at this path is what a voice reply sends.
	    	this.waveFilePath = voiceApplication.getWaveFileLocation();
		}
		
		//sendingPanel
		sendingPanel = new KPanel(null, "Sending panel");
		sendingPanel.setBounds(0, 27, 788, 319);
		
		sendingMessage = new KLabel();
		sendingMessage.setBounds(199, 81, 390, BUTTON_HEIGHT);
		sendingPanel.add(sendingMessage);
		
		progress = new KProgressBar((byte)0, (byte)0);
		// Boolean.getBoolean is true only when the system property equals "true", case aside.
		progress.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
        // Label, bar and percent text stack at y 81, 130 and 179, each 49 high.
        progress.setBounds(199, sendingMessage.getY()+sendingMessage.getHeight(), 390, BUTTON_HEIGHT);
		sendingPanel.add(progress);
		
		progressValue = new KLabel();
		progressValue.setBounds(199, progress.getY()+progress.getHeight(), 390, BUTTON_HEIGHT);
		progressValue.setText(value + " %");
		sendingPanel.add(progressValue);

		stopSending = new KPushButton(getLocalizedProperty(EMAIL_STOP), false, true);
		stopSending.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
		stopSending.addKActionListener(this);
		sendingPanel.add(stopSending);
	}
	
	/**
	 * Appends one row per message and expects the list to be empty already, so callers clear it
	 * first. The highlighted row stays 0 unless a row id equals selectMessageId. For example, with
	 * ids a, b, c and "b", row 1 is highlighted; if an id appears twice, the later row wins.
	 */
	private void addMessages(String selectMessageId)
	{
		if(messages != null && messages.length!=0)
		{
			EMailMessage message = null;
			Date emailDate = null;
			Calendar calendar = Calendar.getInstance();

			int selected = 0;

			for(int i = 0; i < messages.length; i++)
			{
				message = messages[i];

				emailDate = new Date(message.getTime());
				calendar.setTime(emailDate);

				Object[] info = {
						(message.isRead() ? null : newMail),
						message.getEMailSubject(),
						message.getSender(),
						DateUtils.getDateString(message.getTime()),
						DateUtils.getTimeValue(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), -1),
						(message.hasAttachment() ? attachList : null),
						message.getMessageId()
				};

				if(selectMessageId != null && selectMessageId.equals(info[6]))
				{
					selected = i;
				}

				messageList.addRow(info);
			}
			// Read is only usable when the list has at least one row; with no messages it is
			// disabled.
			read.setEnabled(true);//you can only select in list if mail exists
			messageList.setHighlightedRow(selected);
		}
		else
		{
			//you can only set enabled with non-empty list
			if(read != null) 
				read.setEnabled(false);
		}
	}
	
	/**
	 * Swaps whatever content panel is showing for the message list.
	 */
	public void toOverview()
	{
		mainPanel.remove(1);
		mainPanel.add(overviewPanel);
	}
	
	public void activate()
	{
	}
	
	public void deactivate()
	{
	}
	
	public void handleRequest(int dpId, Object value)
	{
	}

	/**
	 * Dispatches on the source component; long and short releases both end up here.
	 */
	private void buttonReleased(KAction e){
		PComponent source = e.getSource();

		if(source.equals(read)){
			// The row is captured now, so a later change of the highlight cannot change which
			// message the job opens.
			final int selectedRow = messageList.getHighlightedRow();
			InterruptableJob job = new InterruptableJob()
			{
				public void run() {
					readEmail(selectedRow);
				}
				
				public void interrupt() 
				{
				}
			};
			
			// The listener must be an ApplicationWrapper; readEmail runs as a job behind a wait
			// dialog, with 500 passed as its delay argument.
			ApplicationWrapper wrapper = (ApplicationWrapper)listener;
		    wrapper.jobWaitDialog(
		    		job, 
		            500, 
		            "Reading Email Message "+selectedRow,
		            EMAIL_READING_MESSAGE_DIALOG
		    	);
		}
		else if(source.equals(update)){
			if(listener!=null) {
				listener.updateEMailList();
			}
		}
		else if(source.equals(overview)){
			mainPanel.remove(1);
			mainPanel.add(overviewPanel);
		}
		else if(source.equals(replyDrawing)){
			mainPanel.remove(1);
			mainPanel.add(drawingPanel);
			replyImage = true;
		}
		else if(source.equals(replyVoice)){
            ((KApplication)this).longTimeOperation(true);
			mainPanel.remove(1);
			voiceApplication.reinitRecordingPanel();
            mainPanel.add(recordingPanel);
			listener.changeSoundLevel(true);
			replyImage = false;
		}
		else if(source.equals(stopSending)){
			//mark the sending task as canceled
			setCanceled(true);
			mainPanel.remove(1);
			mainPanel.add(replyImage ? drawingPanel : recordingPanel);
			if(!replyImage)
				listener.changeSoundLevel(true);
		}
		else if(source.equals(drawingPanel)){
		   // Action type 13 from the drawing panel goes back to the message; any other action
		   // sends the drawing.
		   if(e.getActionType()==13)
		   {
		       mainPanel.remove(1);
		       mainPanel.add(messagePanel);
		   }
		   else
		   {
				// Encodes the drawing as PNG with compression level 8, then copies the bytes in
				// 4096-byte chunks to a file named after the current milliseconds, inside the
				// activator's file path.
				Image memo = drawingPanel.getMemo();
				PngEncoder encoder = new PngEncoder(memo);
				encoder.setCompressionLevel(8);
				try{
					InputStream stream = new ByteArrayInputStream(encoder.pngEncode());

					currentMail = new File(activator.getFilePath(), new StringBuffer().append(System.currentTimeMillis()).append(".png").toString());
					FileOutputStream out = new FileOutputStream(currentMail);
					byte[] tmp = new byte[4096];
					int count;
					while((count = stream.read(tmp)) != -1){
						out.write(tmp, 0, count);
					}
					stream.close();
					out.close();
					
					// The file is written before the client check; the IllegalStateException is
					// not caught by the IO handlers below and leaves this method.
					if(email!=null) {
						mainPanel.remove(1);
						mainPanel.add(sendingPanel);
						sendingMessage.setText(getLocalizedProperty(EMAIL_SENDING_TO, new String[]{currentMessage.getReturnEmailAddress()}));
						// The send runs on the activator's thread; the bar and percent are reset
						// to 0 once it has been started.
						EMailSender sender = new EMailSender(currentMail.getAbsolutePath(),currentMail.getName(), true);
						activator.exec(sender, "Email sender");
						progress.setValue(0);
						progressValue.setText((value = 0) + " %");
					}else{
						throw new IllegalStateException("EMail client is missing");
					}
					
				} catch(FileNotFoundException fnfe){
					Logger.error("File not found", fnfe);
				}catch(IOException ioe){
					Logger.error("IO exception", ioe);
				}
			}
		}
		else if(source.equals(recordingPanel)){
		    // Action type 13 from the recording panel goes back to the message, ending long-time
		    // mode and the raised sound level.
		    if(e.getActionType()==13)
	        {
                ((KApplication)this).longTimeOperation(false);
		        mainPanel.remove(1);
		        mainPanel.add(messagePanel);
				listener.changeSoundLevel(false);
	        }
	    	else{
	    		if(email != null){
					listener.changeSoundLevel(false);
					mainPanel.remove(1);
					mainPanel.add(sendingPanel);
					sendingMessage.setText(getLocalizedProperty(EMAIL_SENDING_TO, new String[]{currentMessage.getReturnEmailAddress()}));
					File file = new File(waveFilePath);
					// Sends the file at waveFilePath, with false selecting the voice reply body
					// text.
					EMailSender sender = new EMailSender(file.getAbsolutePath(), file.getName(), false);
					activator.exec(sender, "Email sender");
					progress.setValue(0);
					progressValue.setText((value = 0) + " %");
	    		}else{
	    			throw new IllegalStateException("EMail client is missing");
	    		}
	    	}
		}
	}

	/**
	 * Runs inside the wait-dialog job. It finds the message by the id stored in the row, not by
	 * position, and returns silently if that id is no longer in messages.
	 */
	private void readEmail(int selectedRow)
	{
			Object[] info = messageList.getRow(selectedRow);
			currentMessage = null;
			for(int i = 0; i < messages.length; i++)
			{
				String messageId = messages[i].getMessageId();
				if(messageId.equals(info[6]))
				{
					currentMessage = messages[i];
					break;
				}
			}
			if(currentMessage == null)
			{
				//the message is no longer in the list
				return;
			}

			try{
				//synchronous reading mail
				String body = currentMessage.getMessageBody();
				// The header joins subject, sender and time, for example "Hi, sender, 14:05"; the
				// date column is left out.
				String header = new StringBuffer().append(info[1])
						.append(", ").append(info[2]).append(", ").append(info[4]).toString();
				showMessage(body, header);
				if(listener != null && !currentMessage.isRead())
				{
					listener.setRead(currentMessage);
				}

				//remove new message icon
				info[0] = null;
				messageList.updateRow(info, selectedRow);
			}
			catch (RuntimeException re) {
				// Any runtime failure while reading or showing the message falls back to the list,
				// unless the view was disposed meanwhile.
				if(!isDisposed)
				{
					toOverview();
				}
			}
	}	
	
	/**
	 * Replaces the body list with a new EMailSelectionList each time, disposing the old one, then
	 * shows the message panel.
	 */
	private void showMessage(String body, String header){
		messageBody.removeAllData();
		messagePanel.remove(messageBody);
		messageBody.dispose();
		messageBody = null;

		messageBody = new EMailSelectionList(43, body);
		messageBody.setBounds(0,0, 589, 319);
		messagePanel.add(messageBody);
		
		messageBody.setHeaders(new Object[]{header});
		messageBody.addRow(new Object[]{body});
		
		mainPanel.remove(1);
		mainPanel.add(messagePanel);
	}

	/**
	 * Returns the body only while the message panel is child 1; any exception, such as mainPanel
	 * still being null before init, yields null.
	 */
	public String getDisplayedMailBody(){
		try{
			if(mainPanel.getComponent(1).equals(messagePanel)){
				Object[] info = messageBody.getRow(0);
				return (String)info[0];
			}
			else
				return null;
		}catch(Exception e){
			return null;
		}
	}

	private void showDialog(){
		if (dialogInfo != null)
		{
			// The dialog title is stamped with the current date and time on each show.
			dialogInfo.setTitle(DateUtils.getDateTimeStamp(new Date(), false, false));
			DialogManager.getInstance().showDialog(dialogInfo);			
		}
	}

	private void hideDialog(){
		if (dialogInfo != null)
		{
			DialogManager.getInstance().hideDialog(dialogInfo);
			dialogInfo = null;
		}
	}

	/**
	 * Builds a "CP-MAIL" node holding the displayed body, if any, then one MESSAGE0, MESSAGE1, …
	 * child per message in array order, and a DATA_POINTS child with raw values 0 to 4.
	 */
	public StateNode getState(){
		StateNode stateNode = new StateNode();

		stateNode.setName("CP-MAIL");

		String mailBody = getDisplayedMailBody();
		if (mailBody != null){
			stateNode.setProperty("@DS_BODY", mailBody);
		}

		Date d = new Date();

		if(dateFormat == null)
		    dateFormat=new SimpleDateFormat("dd.MM.yy");
		if(timeFormat == null)
            timeFormat=new SimpleDateFormat("HH:mm");
			
		StringBuffer buffer = new StringBuffer(8);
		StringBuffer timeBuffer = new StringBuffer(5);
		// The buffers and FieldPosition are shared across iterations; the setLength(0) calls at
		// the loop's end stop the dates and times of earlier messages from piling up.
		FieldPosition position = new FieldPosition(0);

		int j = 0;
		for(int i = 0; messages != null && i < messages.length; i++){
			EMailMessage message = messages[i];

			StateNode messageNode = new StateNode();
			stateNode.addChild(messageNode);

			messageNode.setName(new StringBuffer().append("MESSAGE").append(j++).toString());
			messageNode.setProperty("@DS_SENDER", message.getSender());
			messageNode.setProperty("@DS_SUBJECT", message.getEMailSubject());

			// create date stamp
			
			d.setTime(message.getTime());
			dateFormat.format(d, buffer, position);
			timeFormat.format(d, timeBuffer, position);

			messageNode.setProperty("@DS_DATE", buffer.toString());
			messageNode.setProperty("@DS_TIME", timeBuffer.toString());
			// The new flag is the inverse of isRead.
			messageNode.setProperty("@DS_HAS_ATTACHMENT", new Boolean(message.hasAttachment()));
			messageNode.setProperty("@DS_IS_NEW", new Boolean(!message.isRead()));

			buffer.setLength(0);timeBuffer.setLength(0);
		}

		// data points
		StateNode dataPoints = new StateNode();
		dataPoints.setName("DATA_POINTS");
		for (int i=0; i < 5; i++)
		{
			byte[] dpValue = getDataPointRawValue(i);
			dataPoints.setProperty("@DS_VALUE"+i, dpValue);
		}
		stateNode.addChild(dataPoints);
		return stateNode;
	}
	
	/**
	 * Progress state written through the ProgressMonitor methods by the send job.
	 */
	int maxUnits = 0;
	int workPerformed = 0;
	String taskName;
	boolean canceled = false;

	public void changeTaskName(String newTaskName)
	{
		taskName = newTaskName;
	}

	/**
	 * Fills the bar to its maximum in every case. Only a task named "Sending", in any case,
	 * returns to the list, lowers the sound level, shows the success dialog, deletes the PNG and
	 * clears the drawing for the next reply.
	 */
	public void done()
	{
		progress.setValue(progress.getMaximum());
		progressValue.setText((value = 100) + " %");
		if("Sending".equalsIgnoreCase(taskName))
		{
			mainPanel.remove(1);
			mainPanel.add(overviewPanel);
			listener.changeSoundLevel(false);
			showDialog();
			
			//delete currentMail
			if(currentMail!=null && currentMail.exists()){
				currentMail.delete();
				currentMail = null;
			}
		
			//reset memo for next
			drawingPanel.initMemo();
		}
	}
	
	public String getTaskName() {
		return taskName;
	}
	
	public int getWorkPerformed() {
		return workPerformed;
	}
	
	public boolean isCanceled()
	{
		return canceled;
	}
	
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Starting a task clears any earlier cancel flag, so a stop pressed during one send does not
	 * carry over to the next.
	 */
	public void startTask(String taskName, int maxUnits)
	{
		this.taskName = taskName;
		this.maxUnits = maxUnits;
		canceled = false;
	}

	/**
	 * Converts the work done into a percentage of maxUnits, so startTask must run first. For
	 * example, 50 of 200 gives 0.25, then 25.0 on the bar and "25 %" in the label.
	 */
	public void workPerformed(int workPerformed)
	{
		this.workPerformed = workPerformed;
		double progressValue = ((double)workPerformed)/maxUnits;
		progressValue*=100;
		progress.setValueDouble(progressValue);
		value = (int)Math.round(progressValue);
		this.progressValue.setText(value + " %");
	}
	
	public void releasedLong(KAction action) {
		buttonReleased(action);
	}

	public void releasedShort(KAction action) {
		buttonReleased(action);
	}

	public void risingEdge(KAction action) {
	}
	
	public void longPress(KAction action) {
	}
	
	/**
	 * Sends the reply to the current message's return address, with the EMAIL_RE text prefixed to
	 * its subject and a body text chosen by attachment type. currentMessage is read when run
	 * executes, not when the sender is created.
	 */
	private class EMailSender implements Runnable
	{
		String path;
		String name;
		boolean isAttachmentImage = true;

		private EMailSender(String path, String name, boolean isAttachmentImage)
		{
			this.path = path;
			this.name = name;
			this.isAttachmentImage = isAttachmentImage;
		}

		public void run() {
			try
			{
                // Long-time mode brackets the send and is switched off in finally, whatever the
                // outcome.
                longTimeOperation(true);
				email.send(currentMessage.getReturnEmailAddress(), 
				        new StringBuffer().append(getLocalizedProperty(EMAIL_RE)).append(currentMessage.getEMailSubject()).toString(),
				        getLocalizedProperty((isAttachmentImage ? EMAIL_RE_BODY_IMAGE : EMAIL_RE_BODY_VOICE)), null, null, path, name);
			}
			catch (RuntimeException re) {
				// A failure while the view is alive returns to the list and is rethrown; after
				// dispose it is swallowed.
				if(!isDisposed)
				{
					toOverview();
					throw re;
				}
			}
			finally
			{
                longTimeOperation(false); 
			}
		}
	}	


	
}
