/*
 * Manages one mail account inside the application framework. configurationInitted reads the
 * account settings. If mail has not yet been received, a worker loads the stored Inbox headers and
 * then starts a poll timer. Each timer tick, each request setting data point 0 to true, and each
 * date or time settings event calls updateEMailList. That runs the single UpdateThread, which
 * fetches headers over POP3 (or reads files from the mail folder in offline mode), filters them
 * with showEmailMessage and reconciles the shared messages table. Changes go to the GUI feedback,
 * to data points 1, 2 and 4, and to the notification center. stopApp sets destroy, which
 * long-running steps check so they return early, and then releases registrations and state.
 */
package com.zennotec.cp.app.email.impl;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.email.EMailAccount;
import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.email.EMailApplicationFeedback;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mbs.services.iconnection.IConnectionException;
import com.zalnoren.mbs.services.iconnection.SessionException;
import com.zalnoren.mbs.services.mailclient.MailClient;
import com.zalnoren.mbs.services.mailclient.MailMessage;
import com.zalnoren.mbs.services.mailclient.ShortMessageInfo;
import com.zalnoren.mbs.services.mailclient.Storage;
import com.zalnoren.mbs.services.mailclient.pop3.POP3Exception;
import com.zalnoren.mbs.services.mailclient.smtp.SMTPException;
import com.zalnoren.mbs.services.pm.ProgressMonitor;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Mail controller: polls the POP3 account on a timer, filters headers by age, sender and subject,
 * keeps the visible inbox in messages keyed by message id, and feeds the GUI, data points and
 * new-mail notifications.
 */
public class EMailControl extends ApplicationService 
implements EMailApplication, SystemSettingsProvider, EventHandler {
	/**
	 * Same key as the system property that MAIL_FOLDER reads.
	 */
	public static final String MAIL_STORAGE = "bje.cp.email.storage";

	/**
	 * Same key as the system property that OFFLINE_MODE reads.
	 */
	public static final String MODE = "bje.cp.email.offline";

	/**
	 * Read once when the class loads; when true, UpdateThread reads message files from MAIL_FOLDER
	 * through loadMessages instead of contacting the server.
	 */
	private final static boolean OFFLINE_MODE =
		Boolean.getBoolean("bje.cp.email.offline");

	public final static byte SHOW_ALL_E_MAILS = 0;
	
	
	/**
	 * Replaced by a fresh EMailAccount on every configurationInitted and set to null by stopApp;
	 * getAccounts then returns an empty array.
	 */
	private EMailAccount account = null;
	private Activator activator = null;
	private EMailApplicationFeedback appFeedback = null;
	/**
	 * Database mirror of messages: filled by init from the table, updated by setRead, and cleared
	 * when the account changes or the app is deleted.
	 */
	private EMailDatabase mailDB = null;

	// Error messages
	public static final String SERVER_NOT_RESPONDING = 
		"EMail.Message.SERVER_NOT_RESPONDING";
	public static final String NO_NETWORK_ACCESS = 
		"EMail.Message.NO_NETWORK_ACCESS";
	public static final String INCORRECT_SERVER_REPLY = 
		"EMail.Message.INCORRECT_SERVER_REPLY";
	public static final String INCORRECT_USER_ACCOUNT = 
		"EMail.Message.INCORRECT_USER_ACCOUNT";
	public static final String UNSUPPORTED_CHARACTER_SET = 
		"EMail.Message.UNSUPPORTED_CHARACTER_SET";
	public static final String IO_ERRORS_WHILE_STORING = 
		"EMail.Message.IO_ERRORS_WHILE_STORING";
	public static final String INVALID_CONFIGURATION = 
		"EMail.Message.INVALID_CONFIGURATION";

	public static final String NEW_EMAIL = "Email.Message.NewEmail";

	/**
	 * Registered as event topics in the constructor; handleEvent matches against this same array,
	 * so a change to any of them triggers a list update, since message ages depend on the current
	 * date and time.
	 */
	private String[] timeChangeTopics = {
		"com/zennotec/settings/first_day_of_week_modified",
		"com/zennotec/settings/current_date_modified",
		"com/zennotec/settings/current_time_modified",
		"com/zennotec/settings/timezone_modified"
	};
	
	/**
	 * Registration of this object as event handler; undone in stopApp.
	 */
	private ServiceRegistration sysPrefsEHandlerReg;
	
	/**
	 * Visible inbox, keyed by String message id with EMailMessage values; written by the init
	 * worker and by UpdateThread and read by GUI calls; null after stopApp.
	 */
	private Hashtable messages = null;
	/**
	 * True while updateTimer is registered with the activator's timer.
	 */
	private boolean startTimer = false;
	private UpdateTimer updateTimer = null;
	/**
	 * Created on the first updateEMailList call and then reused, so its init flag is the one
	 * passed on that first call.
	 */
	private UpdateThread updateThread = null;
	/**
	 * Lock held for a whole UpdateThread run, so two runs never reconcile messages at the same
	 * time.
	 */
	Object synchObject = new Object();

	private static final String MAIL_FOLDER = 
		System.getProperty("bje.cp.email.storage", "../../../mails/");

	/**
	 * Set by stopApp; workers check it between steps and return so they do not touch state that is
	 * being released.
	 */
	boolean destroy = false;

	/**
	 * Count of unread messages; recomputed by setStatusBarUserEmail while initNewMails is false,
	 * then decremented by setRead. configurationInitted and every update pass reset initNewMails
	 * to force a recount.
	 */
	private int newMails = 0;
	private boolean initNewMails = false;
	/**
	 * Becomes true after the first UpdateThread pass that gets past fetching; while false,
	 * configurationInitted reloads stored headers before polling.
	 */
	private boolean receiveMails = false;

	private ServiceRegistration registration = null;
	/**
	 * Ensures the SettingsProvider registration happens only once per registration lifetime.
	 */
	private boolean isRegistered = false;

	/**
	 * Upper bound passed to both receiveMessages and saveHeaders; defaults to 500.
	 */
	private int maxEmailsCount;

	/**
	 * Registers for the time-change topics as soon as the object is built, before any
	 * configuration has been read.
	 */
	public EMailControl(final String appType, int instanceId, 
			final Activator activator) {
		super(appType, instanceId, activator);
		setBundleContext(activator.bc);
		this.activator = activator;
		messages = new Hashtable();
		startTimer = false;
		mailDB = new EMailDatabase(activator);
		receiveMails = false;
		
		final Hashtable sysPrefProps = new Hashtable();
		sysPrefProps.put("event.topics", timeChangeTopics);
		sysPrefsEHandlerReg = activator.bc.registerService(
						EventHandler.class.getName(), this, sysPrefProps);
	}

	public EMailApplicationFeedback getApplicationFeedback() {
		return appFeedback;
	}

	public void setApplicationFeedback(EMailApplicationFeedback feedback) {
		appFeedback = feedback;
	}

	/**
	 * Drops the body of each cached message but keeps the headers in messages, so the list can
	 * still be shown.
	 */
	public void deactivateGUI() {
		if (messages != null) {
			for(Enumeration e = messages.elements();e.hasMoreElements();) {
				EMailMessage message = (EMailMessage)e.nextElement();
				message.clearMessageBody();
			}
		}
	}

	public EMailAccount[] getAccounts() {
		// This controller holds at most one account, so the array has zero or one entries.
		return account == null ? new EMailAccount[0] : new EMailAccount[] {account};
	}

	public EMailAccount getCurrentAccount() {
		return account;
	}

	EMailControl getInstance() {
		return this;
	}
	
	private ProgressMonitor getProgressMonitor() {
		// A monitor is created only while a GUI feedback is attached; otherwise sendMessage gets
		// null.
		return appFeedback == null ? null : new SendingProgressMonitor(activator, this);
	}

	/**
	 * Offline source for UpdateThread: parses each file in MAIL_FOLDER with the mail client, in
	 * the order File.list returns them. It returns null when destroy is set. When the folder is
	 * missing, list returns null and the result is empty. On any exception it logs and returns the
	 * messages parsed up to that point.
	 */
	private MailMessage[] loadMessages() {
		if (destroy) {
			return null;
		}

		MailClient mailClient = activator.getMailClient();
		ArrayList list = new ArrayList();

		try {
			final File file = new File(MAIL_FOLDER);

			if (file != null) {
				final String[] mailFiles = file.list();

				for (int k=0; mailFiles != null && k<mailFiles.length; k++) {
					if (destroy) {
						return null;
					}
					
					MailMessage message = mailClient.loadMessage(new File(
							MAIL_FOLDER, mailFiles[k]));
					list.add(message);
				}
			}
		} catch (final Exception e) {
			Logger.error("cannot load messages", e);
		}

		return (MailMessage[])list.toArray(new MailMessage[list.size()]);
	}
	
	// Max age constants

	public static final String MAX_AGE = "SETTINGS.MAX_AGE";
	public static final String SHOW_ALL = "SETTINGS.SHOW_ALL";
	public static final String DAYS_ENDING = "SETTINGS.DAYS_ENDING";
	
	/**
	 * Each property is read in its own try block, so a bad value is only logged and that field
	 * keeps whatever the new EMailAccount holds. The rest of the settings are still applied.
	 */
	protected void configurationInitted() {
		
		EMailAccount oldAccount = account;
		account = new EMailAccount();
		initNewMails = false;
		
		try {
			account.pop3_server = getString("POP3_SERVER", null);
		} catch (Throwable t) {
			Logger.error("Invalid config property 'POP3_SERVER'", t);
		}

		try {
			account.pop3_port = getInt("POP3_PORT", 110);
		} catch (Throwable t) {
			Logger.error("Invalid config property 'POP3_PORT'", t);
		}

		try {
			account.smtp_server = getString("SMTP_SERVER", null);			
		} catch (Throwable t) {
			Logger.error("Invalid config property 'SMTP_SERVER'", t);
		}

		try {
			account.smtp_port = getInt("SMTP_PORT", 25);
		} catch (Throwable t) {
			Logger.error("Invalid config property 'SMTP_PORT'", t);
		}

		try {
			account.account_name = getString("ACCOUNT_NAME", null);
		} catch (Throwable t) {
			Logger.error("Invalid config property 'ACCOUNT_NAME'", t);
		}

		try {
			account.user_id = getString("USER_ID", null);
		} catch (Throwable t) {
			Logger.error("Invalid config property 'USER_ID'", t);
		}

		try {
			account.user_password = getString("USER_PASSWORD", "");
		} catch (Throwable t) {
			Logger.error("Invalid config property 'USER_PASSWORD'", t);
		}

		try {
			maxEmailsCount = getInt("MAX_EMAILS", 500);
		} catch (final Throwable t) {
			Logger.error("Invalid config property 'MAX_EMAILS'", t);
		}
		
		try {
			// Levels 1 to 5 map to poll intervals in minutes; startTimer multiplies by 60000, so
			// level 3 gives 30 minutes, which is 1,800,000 ms. Any other value leaves poll_cycle
			// unset here.
			final byte cycle = getByte("POLL_CYCLE", 1, 5, (byte)1);
			
			switch(cycle) {
				case 1: account.poll_cycle = 10; break;
				case 2: account.poll_cycle = 15; break;
				case 3: account.poll_cycle = 30; break;
				case 4: account.poll_cycle = 60; break;
				case 5: account.poll_cycle = 120; break;
				default: break;
			}
		} catch (Throwable t) {
			Logger.error("Invalid config property 'POLL_CYCLE'", t);
		}

		try {
			// Reads INCLUDE_LIST1, INCLUDE_LIST2 and so on until the first missing key, up to
			// INCLUDE_LIST100. Each value is a comma-separated list of sender addresses added to
			// include_list.
			String list = getString("INCLUDE_LIST1", null);
			for(int k = 1; list != null && k < 101; k++, list =
					getString("INCLUDE_LIST" + k, null)) {
				addStringArray(account.include_list, list);
			}
		} catch(final Throwable t) {
			Logger.error(t.getMessage(), t);
		}

		try {
			// Maximum message age in days; 0 means no age limit in showEmailMessage.
			account.max_age = getByte("MAX_AGE", 0, 30, (byte)7);
		} catch (Throwable t) {
			Logger.error("Invalid config property 'MAX_AGE'", t);
		}

		// Same numbering scheme as the include keys; entries are subject fragments checked by
		// showEmailMessage.
		try {
			String list = getString("EXCLUDE_LIST1", null);
			for(int k = 1; list != null && k < 101; k++, list =
					getString("EXCLUDE_LIST" + k, null)) {
				addStringArray(account.exclude_list, list);
			}
		} catch(final Throwable t) {
			Logger.error(t.getMessage(), t);
		}

		try {
			account.user_level = getAccessLevel();
		} catch (Throwable t) {
			Logger.error("Invalid config property 'USER_LEVEL'", t);
		}

		try {
			// When EMailAccount.equals reports a different account, everything cached for the old
			// one is discarded. That is the database, the table and the storage under the old
			// account name. receiveMails is reset so the branch below reloads from storage.
			if (oldAccount != null && !account.equals(oldAccount)) {
				mailDB.clear();
				receiveMails = false;
				messages.clear();
				
				activator.getMailClient().removeStorage(oldAccount.account_name);
			}
		} catch(Exception e) {
			showErrorDialog(IO_ERRORS_WHILE_STORING);
			Logger.error(e.getMessage(), e);
		}

		// The running timer is replaced only when the poll cycle actually changed.
		boolean restartTimer = (oldAccount != null) && 
		   (oldAccount.poll_cycle != account.poll_cycle);
		
		// First load: the worker rebuilds messages from the stored Inbox headers, initializes the
		// database, hands the list to the GUI and counts unread mails. It then polls the server
		// with init set and starts the timer with restart forced.
		if (!receiveMails) {
			// load mails from DB and start timer after that
			Runnable initThread = new Runnable() {
				public void run() {					
					MailClient mailClient = activator.getMailClient();
					
					if (mailClient != null && account.account_name != null) {
						Storage storage = mailClient.getStorage(account.account_name);
						if (storage != null) {
							try {
								ShortMessageInfo[] mails = storage.findMessages(
										new Hashtable(), "Inbox", true, null);

								for(int k=0; mails != null && k<mails.length; k++) {
									EMailMessage message = 
										new EMailMessage(getInstance(), mails[k]);

									// When an id occurs twice, the first occurrence stays in the
									// table and later ones are dropped.
									if (showEmailMessage(message, k)) {
										if (messages.get(message.getMessageId()) == null) 
										{
											messages.put(message.getMessageId(), message);
										} else {
											message = null;
										}
									} else {
										// A stored header that now fails the filters is removed
										// from the table.
										messages.remove(message.getMessageId());
									}
								}

								mailDB.init(messages);

								if (appFeedback != null && !destroy) {
									appFeedback.addEMails(getMessages());
								}
								
								setStatusBarUserEmail();
							} catch(Exception e) {
								showErrorDialog(IO_ERRORS_WHILE_STORING);
								Logger.error(e.getMessage(), e);
							}
						}
					}
					
					// Runs even when there is no storage or reading it failed, so a server poll
					// still happens.
					updateEMailList(true);
					startTimer(true);
				}
			};
			
			activator.exec(initThread, "Init mails");
		} else {
			// Mail was already received, so the list is refreshed under the new settings without
			// reloading storage.
			updateEMailList(true);
			startTimer(restartTimer);
		}

		if (!isRegistered) {
			registration = activator.bc.registerService(
				com.zennotec.cp.app.appmodel.SettingsProvider.class.getName(), 
				this, null);

			isRegistered = true;
		}
	}

	/**
	 * Removes everything stored for this app: the database and the mail client storage for the
	 * current account name. A failure there is only logged.
	 */
	public void deleteApp() {
		Logger.debug("Delete DB");
		mailDB.clear();

		try {
			if (account != null) {
				activator.getMailClient().removeStorage(account.account_name);
			}
		} catch(Exception e) {
			Logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Downloads the full message for one header. Returns null when there is no mail client or
	 * nothing was received; exceptions from the client reach the caller.
	 */
	public MailMessage getMailMessage(ShortMessageInfo shortInfo) throws Exception {
		MailClient mailClient = activator.getMailClient();
		
		if (mailClient != null) {
			MailMessage[] mailMessages  =  mailClient.receiveMessages(
				account.getAccountProperties(),
				new ShortMessageInfo[] {shortInfo}, 
				null);
			
			if (mailMessages == null || mailMessages.length == 0) {
				return null;
			}
			
			return mailMessages[0];
		}
		
		return null;
	}

	/**
	 * Asks the account's storage to drop temporary data for one message; a failure shows
	 * IO_ERRORS_WHILE_STORING.
	 */
	public void cleanTemporary(ShortMessageInfo shortInfo) {
		try {
			Storage storage = activator.getMailClient().getStorage(
						account.account_name);

			if (storage != null) {
				storage.cleanTemporary(new ShortMessageInfo[] {shortInfo});
			}
		} catch(Exception e) {
			showErrorDialog(IO_ERRORS_WHILE_STORING);
			Logger.error(e.getMessage(), e);
		}
	}

	public void updateEMailList() {
		updateEMailList(false);
	}
	
	/**
	 * Allows one update at a time: a new request is ignored while the existing UpdateThread
	 * reports running, and nothing happens after destroy.
	 */
	private void updateEMailList(boolean init) {
		if (destroy) {
			return;
		}
		
		if (updateThread == null) {
			updateThread = new UpdateThread(this, init);
		} else {
			if (updateThread.isRunning()) {
				return;
			}
		}

		activator.exec(updateThread, "Update emails thread");
	}

	/**
	 * Only ids present in messages are affected. The unread count is decremented only once it has
	 * been computed, and data point 1 is set to false when it reaches 0.
	 */
	public void setRead(com.zennotec.cp.app.email.EMailMessage message) {
		EMailMessage eMailMessage = 
			(EMailMessage)messages.get(message.getMessageId());
				
		if (eMailMessage != null) {
			eMailMessage.setRead();
			mailDB.setRead(message.getMessageId());

			if (initNewMails) {
				newMails--;

				if (newMails == 0) {
					sendRequest(1, Boolean.FALSE);
				}
			}
		}

		setStatusBarUserEmail();
	}
	
	/**
	 * Sending needs the POP3 server, user id, password, account name and SMTP server; without them
	 * INVALID_CONFIGURATION is shown. An attachment is added only when both folder and file are
	 * given. On any failure, error() shows the mapped dialog and an unchecked exception tells the
	 * caller the send failed.
	 */
	public void send(String to, String subject, String body,
			String contentType, String charset, String attachmentFolder,
			String attachmentFile) {
		
		if (account.pop3_server != null && account.user_id != null &&
				account.user_password != null && account.account_name != null &&
				account.smtp_server != null) {
			try {
				MailMessage mail = activator.getMailClient().createMessage(
						account.getAccountProperties());

				mail.setReceivers("To", to);
				mail.setSubject(subject);
				mail.setMessage(body);
				mail.setMessageContentType("text/plain");
				mail.setCharset("UTF-8");
								
				if (attachmentFolder!=null && attachmentFile!=null) {
					mail.addAttachment(attachmentFolder, attachmentFile, "attachment");
				}
				
				activator.getMailClient().sendMessage(account.getAccountProperties(),
					mail, getProgressMonitor());
			} catch(Throwable t) {
				Logger.error(t.getMessage(), t);
				error(t);
				// The error() call displays the respective error dialog.
				throw new RuntimeException();
			}
		} else {
			showErrorDialog(INVALID_CONFIGURATION);
			throw new RuntimeException();
		}
	}
	
	public void sendEmail(String to, String subject, String body,
			String contentType, String charset) {
		send(to, subject, body, contentType, charset, null, null);
	}

	/**
	 * Sends the file with an empty text; a failure is shown by send.
	 */
	public void sendEmail(final String to, final String subject,
			final String attachmentFolder, final String attachmentFile, boolean inThread) {
		// With inThread true the job runs on an activator worker and this call returns at once.
		// Either way, a failed send ends in a debug log line instead of an exception.
		Runnable job = new Runnable() {
			public void run() {
				try {
					send(to, subject, "", "text/plain", "UTF-8",
						attachmentFolder, attachmentFile);
				} catch(RuntimeException e) {
					Logger.debug("Email to " + to + " not sent");
				}
			}
		};

		if (inThread) {
			activator.exec(job, "Send email");
		} else {
			job.run();
		}
	}

	/**
	 * Subject goes to data point 2 and sender to data point 4, each cut to 14 characters.
	 */
	private void sendNewMailData(EMailMessage message) {
		if (destroy) {
			return;
		}

		if (message.getSubject() != null) {
			sendRequest(2, getStringToSend(message.getSubject()));
		}

		if (message.getSender() != null) {
			sendRequest(4, getStringToSend(message.getSender()));
		}
	}

	/**
	 * Example: "Quarterly report draft" (22 characters) becomes "Quarterly repo"; a null value is
	 * not allowed.
	 */
	String getStringToSend(String value) {
		if (value.length() <= 14) {
			return value;
		} else {
			return value.substring(0, 14);
		}
	}

	/**
	 * Does nothing after destroy or without a timer. A running timer is kept unless restartTimer
	 * is true. The period is poll_cycle minutes in milliseconds, for example 10 gives 600,000.
	 */
	private void startTimer(boolean restartTimer) {
		if (destroy || activator.getTimer() == null) {
			return;
		}
		
		if (startTimer) {
			if (!restartTimer) {
				return;
			}

			stopTimer();
		}

		updateTimer = new UpdateTimer();
		activator.getTimer().addNotifyListener(updateTimer, 
			5, 1, account.poll_cycle * 60 * 1000, 0);
		startTimer = true;
	}

	/**
	 * Only acts while a timer is registered; afterwards startTimer can register a new one.
	 */
	public void stopTimer() {
		if (updateTimer != null && startTimer) {
			updateTimer.stop();
			updateTimer = null;
			startTimer = false;
		}
	}

	/**
	 * StringTokenizer merges adjacent commas, so "a, b,,c " adds "a", "b" and "c".
	 */
	private void addStringArray(HashSet set, String element) {
		if (element == null) {
			return;
		}

		StringTokenizer st = new StringTokenizer(element, ",");

		while (st.hasMoreElements()) {
			set.add(st.nextToken().trim());
		}
	}	

	/**
	 * Same splitting as the HashSet variant, but keeps order and duplicates.
	 */
	private void addStringArray(ArrayList list, String element) {
		if (element == null) {
			return;
		}

		StringTokenizer st = new StringTokenizer(element, ",");

		while (st.hasMoreElements()) {
			list.add(st.nextToken().trim());
		}
	}

	/**
	 * Applies three filters in order. Age: the millisecond age is converted to days, so a mail 36
	 * hours old is 1.5 days; it is rejected when MAX_AGE is 1 and kept when MAX_AGE is 0. Sender:
	 * an empty include list accepts everyone, otherwise the address must be in the list. Subject:
	 * a case-sensitive substring match against any exclude entry rejects the mail, while a blank
	 * subject always passes. msgIndex is used only in log text.
	 */
	private boolean showEmailMessage(EMailMessage message, int msgIndex) {
		byte configAge = account.max_age;
		long message_age_ms = System.currentTimeMillis() - message.getTime();
		double message_age_s = message_age_ms / 1000.0f; // s
		double message_age_h = message_age_s / 3600.0; // h
		double message_age_days = message_age_h / 24.0; // days

		if (configAge == 0 || message_age_days <= configAge){
			Logger.debug("Email Message ["+msgIndex+"] date before "+
				message_age_days + " days is bellow the limit of " +
				configAge + " days");
		} else {
			Logger.debug("Email Message ["+msgIndex+"] date before "+
				message_age_days + " days is over the limit of " +
				configAge + " days");

			return false;
		}

		if (account.include_list.size() == 0 || 
				account.include_list.contains(message.getEmailAddress())) {
		} else {
			Logger.debug("Email Message ["+msgIndex+"] sender " +
					message.getEmailAddress()+" not in include list");

			return false;
		}

		if (account.exclude_list.size() == 0) {
			return true;
		}
		
		String subject = message.getSubject();
		
		if (subject == null || subject.trim().length() == 0) {
			try {
				Logger.debug("EMail Message ["+msgIndex+"] without subject :" +
					message.getSender()+", "+
					new Date(message.getTime()));
			} catch(Exception e) {
			}

			return true;
		}
		
		for (int k=0; k<account.exclude_list.size(); k++) {
			if (subject.indexOf((String)account.exclude_list.get(k)) != -1) {
				try {
					Logger.debug("EMail Message ["+msgIndex+"] subject " +
						 subject+" is in exclude list");
				} catch(Exception e) {}

				return false;
			}
		}
		
		return true;
	}

	/**
	 * Posts one notification per new mail in the GUI's notification category.
	 */
	private void showNewMailDialog(EMailMessage[] newMails) {
		NotificationCenter notificationCenter = activator.getNotificationCenter();

		if (appFeedback == null || notificationCenter == null) {
			return;
		}

		Integer categoryId = appFeedback.getNotificationCategoryId(this);

		for (int k=0; categoryId != null && k<newMails.length; k++) {
			newMails[k].setNotificationId(notificationCenter.postNotification(
					categoryId.intValue(), newMails[k].getSender(),
					newMails[k].getSubject(), newMails[k].getTime()));
		}
	}

	/**
	 * Only data point 0 set to Boolean.TRUE triggers an update; other values for that point must
	 * still be Booleans because of the cast.
	 */
	public void handleRequest(int dpId, Object value) {
		if (dpId==0) {
			Boolean val = (Boolean)value;
			if (val.booleanValue()) {
				updateEMailList();
			}
		}
	}

	/**
	 * The timer is stopped first so no tick starts a new pass. destroy is then set so running
	 * workers quit at their next check. After that, registrations, state and finally the activator
	 * are released.
	 */
	public void stopApp() {
		stopTimer();
		destroy = true;

		if (registration != null) {
			registration.unregister();
			registration = null;
			isRegistered = false;
		}
		
		if (sysPrefsEHandlerReg!=null) {
			sysPrefsEHandlerReg.unregister();
			sysPrefsEHandlerReg = null;			
		}
		
		if (messages != null) {
			messages.clear();
			messages = null;
		}

		if (updateThread!=null) {
			updateThread.dispose();
			updateThread = null;
		}		

		if (account != null) {
			account.dispose();
			account = null;
		}
		
		appFeedback = null;

		if (mailDB != null) {
			mailDB.dispose();
			mailDB = null;
		}
		
		activator = null;
	}

	/**
	 * Returns a new array of the current messages sorted by EMailMessage's natural order.
	 */
	public EMailMessage[] getMessages() {
		EMailMessage[] list = new EMailMessage[messages.size()];
		int k=0;

		for (Enumeration e=messages.elements(); e.hasMoreElements();) {
			list[k++] = (EMailMessage)e.nextElement();
		}

		Arrays.sort(list);
		return list;
	}

	/**
	 * Counts unread messages only when the count is marked stale; otherwise the value kept up by
	 * setRead is left as is.
	 */
	private void setStatusBarUserEmail() {
		if (!initNewMails) {
			newMails = 0;

			for (Enumeration e=messages.elements(); e.hasMoreElements();) {
				if (!((EMailMessage)e.nextElement()).isRead()) {
					newMails++;
				}
			}

			initNewMails = true;
		}
	}

	public com.zennotec.cp.sys.config.StateNode getState() {
		com.zennotec.cp.sys.config.StateNode node = new com.zennotec.cp.sys.config.StateNode();

		node.setName("CP-MAIL");
		String body = null;
		
		if (body == null) {
			body = "";
		}
		node.setProperty("@DS_BODY", body);
		
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		int k = 0;

		for (Enumeration e=messages.elements(); e.hasMoreElements();k++) {
			EMailMessage message = (EMailMessage)e.nextElement();

			com.zennotec.cp.sys.config.StateNode childNode =
				new com.zennotec.cp.sys.config.StateNode();

			node.addChild(childNode);
			childNode.setName("MESSAGE"+k);

			childNode.setProperty("@DS_SENDER", message.getSender());
			childNode.setProperty("@DS_SUBJECT", message.getSubject());
			date.setTime(message.getTime());
			calendar.setTime(date);
			childNode.setProperty("@DS_DATE",
							DateUtils.getDateString(message.getTime()));
			childNode.setProperty("@DS_TIME", DateUtils.getTimeValue(
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), -1));
			childNode.setProperty("@DS_HAS_ATTACHMENT", new Boolean(message.hasAttachment()));		
			childNode.setProperty("@DS_IS_NEW", new Boolean(!message.isRead()));
		}

		com.zennotec.cp.sys.config.StateNode dp = new com.zennotec.cp.sys.config.StateNode();
		dp.setName("DATA_POINTS");

		for (int i=0; i<5; i++) {
			byte[] dpValue = getDataPointRawValue(i);

			if (dpValue != null) {
				dp.setProperty("@DS_VALUE" + i, dpValue);
			}
		}

		node.addChild(dp);
		return node;
	}

	void showErrorDialog(String error) {
		if (error != null) {
			activator.showErrorDialog(error);
		}
	}

	/**
	 * Maps the cause of an IConnectionException first and falls back to the throwable itself. If
	 * the activator reports no connection, any mapped key becomes NO_NETWORK_ACCESS. If connected,
	 * a mapped NO_NETWORK_ACCESS becomes SERVER_NOT_RESPONDING. An unmapped error shows
	 * SERVER_NOT_RESPONDING.
	 */
	void error(Throwable throwable) {
		String error = null;

		if (throwable instanceof IConnectionException) {
			Throwable t = ((IConnectionException)throwable).getCause();
		
			if (t != null) {
				error = getError(t);
			}
		}

		if (error == null) {
			error = getError(throwable);
		}

		if (error != null) {
			if (!activator.connected()) {
				error = NO_NETWORK_ACCESS;
			} else if (NO_NETWORK_ACCESS.equals(error)) {
				error = SERVER_NOT_RESPONDING;
			}
		}

		if (error == null) {
			error = SERVER_NOT_RESPONDING;
		}

		showErrorDialog(error);
	}

	/**
	 * Returns a message key or null. ConnectException is a SocketException, so the "timed out"
	 * test must come before the SocketException test. A timed-out connect or an unknown host gives
	 * SERVER_NOT_RESPONDING; any other socket error gives NO_NETWORK_ACCESS. A POP3Exception
	 * without cause means INCORRECT_USER_ACCOUNT inside a SessionException but
	 * INCORRECT_SERVER_REPLY on its own.
	 */
	private String getError(Throwable throwable) {
		String error = null;
		Throwable cause = null;

		if (throwable instanceof SessionException) {
			cause = ((SessionException)throwable).getException();

			if (cause == null) {
				error = SERVER_NOT_RESPONDING;
			} else if (cause instanceof java.io.IOException) {
				if ((cause instanceof java.net.ConnectException && 
						cause.getMessage() != null && 
						cause.getMessage().indexOf("timed out") != -1) ||
						cause instanceof java.net.UnknownHostException) {
					
					error = SERVER_NOT_RESPONDING;
				} else if (cause instanceof java.net.SocketException) {
					error = NO_NETWORK_ACCESS;
				} else {
					error = SERVER_NOT_RESPONDING; 
				}
			} else if (cause instanceof POP3Exception) {
				Throwable c = ((POP3Exception)cause).getCause();

				if (c == null) {
					error = INCORRECT_USER_ACCOUNT;
				} else {
					error = SERVER_NOT_RESPONDING;
				}
			} else if (cause instanceof SMTPException) {
				error = INCORRECT_USER_ACCOUNT;
				Logger.debug("SMTPException code : " +
					((SMTPException)cause).getErrorCode());
			}
		} else if (throwable instanceof POP3Exception) {
			cause = ((POP3Exception)throwable).getCause();

			if (cause == null) {
				error = INCORRECT_SERVER_REPLY;
			} else if (cause instanceof java.io.IOException) {
				if ((cause instanceof java.net.ConnectException && 
						cause.getMessage() != null && 
						cause.getMessage().indexOf("timed out") != -1) ||
						cause instanceof java.net.UnknownHostException) {
					
					error = SERVER_NOT_RESPONDING;
				} else if (cause instanceof java.net.SocketException) {
					error = NO_NETWORK_ACCESS;
				} else {
					error = SERVER_NOT_RESPONDING;
				}
			}
		} else if (throwable instanceof UnsupportedEncodingException) {
			error = UNSUPPORTED_CHARACTER_SET;
		} else if (throwable instanceof IOException) {
			if ((throwable instanceof java.net.ConnectException &&
					throwable.getMessage() != null && 
					throwable.getMessage().indexOf("timed out") != -1) ||
					throwable instanceof java.net.UnknownHostException) {
					error = SERVER_NOT_RESPONDING;
			} else if (throwable instanceof java.net.SocketException) {
				error = NO_NETWORK_ACCESS;
			} else {
				error = IO_ERRORS_WHILE_STORING;
			}
		} else if (throwable instanceof SMTPException) {
			error = INCORRECT_USER_ACCOUNT;
			Logger.debug("SMTPException code : " +
				((SMTPException)throwable).getErrorCode());
		}

		return error;
	}
	
	// SETTINGS PROVIDER AND CP CONFIGURABLE PART

	public DefaultCPConfigurable getCPConfigurable() {
		return this;
	}

	/**
	 * Always offers MAX_AGE with values 0 to 30 and default 7, matching the default in
	 * configurationInitted. Label 0 is the localized "show all"; label i is i followed by the
	 * localized day word, for example "7 days". With the system property bje.test.frame set,
	 * DATE_VALUE and TIME_VALUE fields are added.
	 */
	public SystemProperty[] getProperties() {
		boolean test = Boolean.getBoolean("bje.test.frame");
		SystemProperty[] properties =
			new SystemProperty[test ? 3 : 1];
		
			
			properties[0] = new SystemProperty(new Byte((byte) 7));
			properties[0].setDisplayName(getLocalizer().getLocalizedProperty(MAX_AGE));
			properties[0].setLocation(199, 0);
			properties[0].setConfigKey("MAX_AGE");
			properties[0].setEditorType(64);	
			properties[0].setJavaType(1);

			String[] selectionNames = new String[31];
			selectionNames[0] = getLocalizer().getLocalizedProperty(SHOW_ALL);
			String days = getLocalizer().getLocalizedProperty(DAYS_ENDING);

			for (int i = 1; i < selectionNames.length; i++) {
				selectionNames[i] = String.valueOf(i) + " " + days;
			}

			properties[0].setSelectionNames(selectionNames);
			
			Object[] selectionValues = new Byte[31];

			for (int i = 0; i < selectionValues.length; i++) {
				selectionValues[i] = new Byte((byte) i);
			}

			properties[0].setSelectionValues(selectionValues);
		
			if (test) {
				properties[1] = new SystemProperty(null);
				properties[1].setDisplayName("Test date");
				properties[1].setConfigKey("DATE_VALUE");
				properties[1].setEditorType(2);
				properties[1].setJavaType(1);
				properties[1].setLocation(0, 0);

				properties[2] = new SystemProperty(null);
				properties[2].setDisplayName("Test time");
				properties[2].setConfigKey("TIME_VALUE");
				properties[2].setEditorType(1);
				properties[2].setJavaType(1);
				properties[2].setLocation(0, 136);
			}
		
		return properties;
	}

	public String getCategoryName() {
		return getLocalizer().getLocalizedProperty("TITLE");
	}	

	// Time settings event handler

	public void handleEvent(Event event) {
		String topic = event.getTopic();

		for (int i=0; i<timeChangeTopics.length; i++) {
			if (topic.equals(timeChangeTopics[i])) {
				updateEMailList();
				return;
			}
		}
	}
	
	
	// INTERNAL HELPER CLASSES
	
	class UpdateThread implements Runnable {
		EMailControl control;
		boolean running;
		boolean init;
		
		UpdateThread(EMailControl control, boolean init) {
			this.control = control;
			running = false;
			this.init = init;
		}
		
		public void dispose() {
			control = null;
		}

		public boolean isRunning() {
			return running;
		}

		public void run() {
			synchronized(synchObject) {
				try {
					// Receiving needs only the POP3 fields, not the SMTP server. A missing one
					// shows INVALID_CONFIGURATION before running is set.
					if (account.pop3_server == null || account.account_name == null || 
							account.user_id == null || account.user_password == null) {
						
						showErrorDialog(INVALID_CONFIGURATION);
						
						return;
					}					

					running = true;
					
					try {
						Object[] mails = null;
						
						if (destroy) {
							return;
						}

						if (OFFLINE_MODE) {
							mails = loadMessages();
						} else {
							if (destroy) {
								return;
							}
							
							try {
								MailClient mailClient = activator.getMailClient();
								
								mails = mailClient.receiveMessages(
									account.getAccountProperties(),
									null, 
									maxEmailsCount);
								
								Storage storage = mailClient.getStorage(
									account.account_name);
								
								// The headers returned by storage replace the fetched ones and are
								// what gets reconciled. On any failure the error is logged and
								// shown unless destroying, and messages is left unchanged.
								mails = storage.saveHeaders(
									(ShortMessageInfo[])mails, "Inbox", maxEmailsCount);
								
							} catch(final Throwable t) {
								Logger.error(t.getMessage(), t);
								if (destroy) {
									return;
								}
								
								error(t);			
								
								return;
							}
						}

						if (destroy) {
							return;
						}
							
						// Forces setStatusBarUserEmail below to recount unread mails after this
						// pass.
						initNewMails = false;
						HashSet set = new HashSet();
						ArrayList list = new ArrayList();
						ArrayList removed = new ArrayList();
						boolean mailsChanged = false;

						// set collects every id accepted in this pass, list collects ids not yet
						// in the table, and removed collects the rejected entries that were
						// displayed.
						for (int k=0; mails != null && k<mails.length; k++) {
							EMailMessage message = new EMailMessage(control, mails[k]);
							
							if (showEmailMessage(message, k)) {
								set.add(message.getMessageId());

								if (messages.get(message.getMessageId()) == null) {
									messages.put(message.getMessageId(), message);
									list.add(message);
									mailsChanged = true;
								} else {
									message = null;
								}
							} else {
								mailsChanged = true;
								Object old = messages.remove(message.getMessageId());
								if (old != null) {
									removed.add(old);
								}
							}
						}

						if (destroy) {
							return;
						}
					
						// Any displayed id not accepted in this pass, for example a mail no longer
						// returned by the server, is removed and reported to the GUI.
						for (Enumeration e=messages.keys(); e.hasMoreElements();) {
							String id = (String) e.nextElement();
						
							if (!set.contains(id)) {
								removed.add(messages.remove(id));
								mailsChanged = true;
							}
						}

						if (destroy) {
							return;
						}
					
						// The database is initialized from the table only on init passes.
						if (init) {
							mailDB.init(messages);
						}
						
						receiveMails = true;
					
						setStatusBarUserEmail();
						
						// The pass sorts the new mails and sends them in reverse order. So the
						// mail that sorts first is sent last, and its subject and sender stay on
						// data points 2 and 4.
						if (list.size() == 0) {
							setRequest(1, Boolean.FALSE);
						} else {
							sendRequest(1, Boolean.TRUE);
							EMailMessage[] newMails = (EMailMessage[]) 
										list.toArray(new EMailMessage[list.size()]);
							Arrays.sort(newMails);

							for(int k=newMails.length-1; k>=0; k--) {
								sendNewMailData(newMails[k]);
							}
							
							showNewMailDialog(newMails);
						}

						// The GUI gets removed and added messages only when something changed or
						// on an init pass.
						if ((mailsChanged || init) &&
								appFeedback != null &&
								!destroy) {
								
							appFeedback.removeEMails((EMailMessage[])
								removed.toArray(new EMailMessage[removed.size()]));
							appFeedback.addEMails((EMailMessage[])
								list.toArray(new EMailMessage[list.size()]));
						}

					} catch(final Exception e) {
						Logger.error(e.getMessage(), e);	
					}
				} finally {
					// Resets running on every exit, including the early returns, so later update
					// requests are not blocked.
					running = false;
				}
			}			
		}
	}
	
	/**
	 * Timer listener whose ticks each request a list update; stop removes it from the activator's
	 * timer.
	 */
	class UpdateTimer implements TimerListener {
		public UpdateTimer() {
		}

		public void timer(int event) {
			updateEMailList();
		}

		public void stop() {
			if (activator.getTimer() != null) {
				activator.getTimer().removeListener(this, 0);
			}
		}
	}
	
}
