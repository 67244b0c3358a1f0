/*
 * Shows the current date and time as two side-by-side status bar menu buttons, with alarm and
 * short-timer icons inside the time button. A daemon thread refreshes the text at each minute
 * boundary and posts a time zone event when daylight saving time switches. The date menu offers
 * date settings and a weekly timer, and the time menu offers time settings, an alarm clock and
 * five short-timer items. Which items appear follows the services of three application types,
 * looked up at init and then tracked through the application listener. Alarm and short-timer
 * services call back here, and every widget change is queued onto the Qt thread with invokeLater.
 * initClock builds the menus and arrays that the other methods use, so it must run before them;
 * release stops the thread and detaches all listeners.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import com.zennotec.cp.app.alarmclock.AlarmClockListener;
import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationListener;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerListener;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.zennotec.cp.impl.gui.shell.Activator;
import com.zennotec.cp.impl.gui.shell.ApplicationHandler;
import com.zennotec.cp.impl.gui.shell.Logger;
import com.zennotec.cp.impl.gui.shell.ui.KStatusBar;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.TimeZone;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class KClock extends KPanel implements Runnable,
											  KActionListener,
											  ApplicationListener,
											  ShortTimerListener,
											  KStatusBarPlugin,
											  AlarmClockListener
{
	/**
	 * Chosen by screen size: 20x20 on 9-inch units, otherwise 26x26. Both status icons use it, and
	 * each visible icon widens the time text inset by its width.
	 */
	final QSizeF ICON_SIZE = KUtils.is9Inch() ? new QSizeF(20, 20) : new QSizeF(26, 26);

	final int HORIZONTAL_INSET = KUtils.is9Inch() ? 10 : 15;

	final int ICON_INSET = KUtils.is9Inch() ? 5 : 8;

	final int TEXT_BOTTOM_INSET = KUtils.is9Inch() ? 14: 18;

	/**
	 * LDAP-style OR filter, so the application listener callbacks only see alarm clock, weekly
	 * timer and short timer services.
	 */
	private static final String FILTER = "(|(appType=CP-ALARM)(appType=CP-TPRG)(appType=CP-SRTTMR))"; //$NON-NLS-1$

	private static final String RESOURCE_KEY_WEEKLY_TIMER = "STATUSBAR_WEEKLY_TIMER"; //$NON-NLS-1$
	private static final String RESOURCE_KEY_DATE_SETTINGS = "STATUSBAR_DATE_SETTINGS"; //$NON-NLS-1$
	private static final String RESOURCE_KEY_TIME_SETTINGS = "STATUSBAR_TIME_SETTINGS"; //$NON-NLS-1$
	private static final String RESOURCE_KEY_ALARM_CLOCK = "STATUSBAR_ALARM_CLOCK"; //$NON-NLS-1$

	/**
	 * Cleared by the stop methods; the run loop checks it only after each update and sleep cycle.
	 */
	private boolean running;
	private Thread thread;

	KMenu dateMenu;
	KLabel alarmLabel;
	KLabel timersLabel;

	KMenu timeMenu;
	private QFont font;

	private KMenuItem weeklyTimerMenuItem;
	private KMenuItem dateSettings;
	private KMenuItem timeSettings;
	KMenuItem alarmClockMenuItem;
	KMenuItem [] shortTimerMenuItems;

	/**
	 * A negative value means no alarm is set. It is kept so that resetResources can redraw the
	 * alarm state through setAlarm.
	 */
	private int alarmTime = -1;
	/**
	 * Five slots that run parallel to shortTimerMenuItems; removeShortTimers zeroes every slot.
	 */
	long [] shortTimes;
	/**
	 * Daylight saving state seen at the last check. updateTime compares it with the current state
	 * to detect a summer/winter switch.
	 */
	private boolean lastSummerTime;
	private QColor foreground;
	KStatusBar statusBar;
	/**
	 * This flag and showTimerIcon together decide the time menu size (getTimeMenuSize) and its
	 * left text inset (getTimeMenuTextInset).
	 */
	boolean showAlarmIcon;
	boolean showTimerIcon;

	public KClock(KStatusBar statusBar)
	{
		super("KClock", true); //$NON-NLS-1$
		this.statusBar = statusBar;
		// Font and colour are read once here and reused by createLabel and createMenu, so they
		// must be set before initClock builds any widget.
		font = KSkinManager.getFont("StatusBar", "Font"); //$NON-NLS-1$ //$NON-NLS-2$
		foreground = KSkinManager.getColor("StatusBar", "Foreground"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void initClock()
	{
		// Both menus must exist before the short timer lookup below, because initShortTimers calls
		// removeShortTimers, which dereferences timeMenu, shortTimes and timersLabel.
		addDateMenu();
		addTimeMenu();

		// Services already running are looked up directly below; services that appear later arrive
		// through applicationCreated.
		ApplicationHandler.getInstance().addApplicationListener(this, FILTER);

		// initialize with any existing appservices
		ShortTimerService shortTimerService =
			(ShortTimerService) Activator.getApplicationService(
			"CP-SRTTMR", -1); //$NON-NLS-1$
		if (shortTimerService != null)
		{
			initShortTimers(shortTimerService);
			shortTimerService.addShortTimerListener(this);
		}
		AlarmClockService alarmClockService =
			(AlarmClockService) Activator.getApplicationService(
				"CP-ALARM", -1); //$NON-NLS-1$
		if (alarmClockService != null)
		{
			alarmClockService.addAlarmClockListener(this);
		}
	}

	private void initShortTimers(ShortTimerService service)
	{
		// Clears all five slots first, then queues an update with time 0 for each non-null timer
		// the service reports.
		removeShortTimers();
		ShortTimer [] shortTimers = service.getShortTimers();
		if (shortTimers != null)
		{
			for (int i = 0; i < shortTimers.length; i++)
			{
				if (shortTimers[i] != null)
				{
					updateShortTimers(0, shortTimers[i].getTimerId(), shortTimers[i].getName());
				}
			}
		}
	}

	private void removeShortTimers()
	{
		for (int i = 0; i < shortTimes.length; i++)
		{
			shortTimes[i] = 0;
			KMenuItem shortTimerMenu = shortTimerMenuItems[i];
			// An index of -1 means the item is not in the menu, so only items that are actually
			// attached get removed.
			if (timeMenu.getMenuItemIndex(shortTimerMenu) != -1)
			{
				timeMenu.removeItem(shortTimerMenu);
			}
		}
		// Runs on the caller's thread. It hides the timer icon, shrinks the time menu, and sets
		// the panel width to the sum of both menu widths before the status bar re-lays out its
		// plugins.
		showTimerIcon = false;
		timersLabel.setVisible(showTimerIcon);
		timeMenu.setSize(getTimeMenuSize());
		this.setWidth((timeMenu).getWidth() + (dateMenu).getWidth());
		((KPushButton) timeMenu).setInsets(new KInsets(0, getTimeMenuTextInset(), TEXT_BOTTOM_INSET, 0));
		statusBar.repositionPlugins();
	}

	private void addDateMenu()
	{
		dateMenu = createMenu();
		dateMenu.setSize(GUIConstants.getStatusbarDateSize());
		dateMenu.setLocation(0, 0);
		dateMenu.addKActionListener(this);
		dateMenu.setFogBoundingRect(GUIConstants.getStatusbarButtonFogRect());
		// The right inset keeps the date text off the time button. The alignment is mirrored for
		// right-to-left users, so the date always hugs the time.
		dateMenu.setInsets(new KInsets(0, 0, TEXT_BOTTOM_INSET, HORIZONTAL_INSET));
		dateMenu.setHorizontalAlignment(
				KUtils.isUserRightToLeft() ? ALIGNMENT_LEFT : ALIGNMENT_RIGHT);
		weeklyTimerMenuItem = new KMenuItem(Activator.getLocalizedString(RESOURCE_KEY_WEEKLY_TIMER));
		weeklyTimerMenuItem.addKActionListener(this);
		dateSettings = new KMenuItem(Activator.getLocalizedString(RESOURCE_KEY_DATE_SETTINGS));
		dateSettings.addKActionListener(this);
		dateMenu.addItem(dateSettings);
		// The weekly timer item is always created but only added when its service exists;
		// applicationCreated adds it later if the service appears.
		if (Activator.getApplicationService(
				"CP-TPRG", -1) != null) //$NON-NLS-1$
		{
			dateMenu.addItem(weeklyTimerMenuItem);
		}
		this.add(dateMenu);
	}

	private void addTimeMenu()
	{
		timeMenu = createMenu();
		// Starts at the zero-icon width. setAlarm and removeShortTimers resize it as icons are
		// shown or hidden.
		timeMenu.setSize(GUIConstants.getStatusbarTimeSize(0));
		// Placed immediately to the right of the date button.
		timeMenu.setLocation(GUIConstants.getStatusbarDateSize().width(), 0);
		timeMenu.addKActionListener(this);
		timeMenu.setInsets(new KInsets(0, HORIZONTAL_INSET, TEXT_BOTTOM_INSET, 0));
		timeMenu.setHorizontalAlignment(
				KUtils.isUserRightToLeft() ? ALIGNMENT_RIGHT : ALIGNMENT_LEFT);
		timeMenu.setFogBoundingRect(GUIConstants.getStatusbarButtonFogRect());
		alarmClockMenuItem = new KMenuItem(Activator.getLocalizedString(RESOURCE_KEY_ALARM_CLOCK));
		alarmClockMenuItem.addKActionListener(this);
		// Fixed at five. checkAccessLevels loops exactly five times, and removeShortTimers loops
		// over shortTimes.length.
		shortTimes = new long[5];
		shortTimerMenuItems = new KMenuItem[5];
		for (int i = 0; i < 5; i++)
		{
			// Placeholder text for each item.
			shortTimerMenuItems[i] = new KMenuItem("Short timer " + (i + 1)); //$NON-NLS-1$
			shortTimerMenuItems[i].addKActionListener(this);
		}
		timeSettings = new KMenuItem(Activator.getLocalizedString(RESOURCE_KEY_TIME_SETTINGS));
		timeSettings.addKActionListener(this);
		timeMenu.addItem(timeSettings);
		if (Activator.getApplicationService(
				"CP-ALARM", -1) != null) //$NON-NLS-1$
		{
			timeMenu.addItem(alarmClockMenuItem);
		}

		alarmLabel = createLabel();
		alarmLabel.setIcon(KSkinManager.getImage("01", "001").getFrame(0)); //$NON-NLS-1$ //$NON-NLS-2$
		alarmLabel.setVisible(false);
		alarmLabel.setSize(ICON_SIZE);
		// Centres the icon vertically. For example, a 40-pixel menu with a 26-pixel icon gives y =
		// (40 - 26) / 2 = 7.
		alarmLabel.setLocation(HORIZONTAL_INSET, (timeMenu.getHeight() - ICON_SIZE.height()) / 2);

		timersLabel = createLabel();
		timersLabel.setIcon(KSkinManager.getImage("01", "002").getFrame(0)); //$NON-NLS-1$ //$NON-NLS-2$
		timersLabel.setVisible(false);
		timersLabel.setSize(ICON_SIZE);
		// Both icons start at the same x. setAlarm moves timersLabel right when the alarm icon is
		// also visible.
		timersLabel.setLocation(HORIZONTAL_INSET, (timeMenu.getHeight() - ICON_SIZE.height()) / 2);
		timeMenu.add(alarmLabel);
		timeMenu.add(timersLabel);
		this.add(timeMenu);
	}

	@Override
	public void release() {
		// The thread is interrupted before the fields are nulled below. Queued runnables guard
		// against this: the updateTime runnable checks for null menus and the setAlarm runnable
		// checks isDisposed.
		stopNow();
		ShortTimerService shortTimerService =
			(ShortTimerService) Activator.getApplicationService(
			"CP-SRTTMR", -1); //$NON-NLS-1$
		if (shortTimerService != null)
		{
			shortTimerService.removeShortTimerListener(this);
		}
		AlarmClockService alarmClockService =
			(AlarmClockService) Activator.getApplicationService(
				"CP-ALARM", -1); //$NON-NLS-1$
		if (alarmClockService != null)
		{
			alarmClockService.removeAlarmClockListener(this);
		}

		ApplicationHandler.getInstance().removeApplicationListener(this);
		super.release();
		statusBar = null;
		dateMenu = null;
		timeMenu = null;
		alarmLabel = null;
		timersLabel = null;
		weeklyTimerMenuItem = null;
		dateSettings = null;
		timeSettings = null;
		alarmClockMenuItem = null;
		shortTimerMenuItems = null;
	}

	public void start()
	{
		running = true;
		// set up the clock update event thread
		thread = new Thread(this, "KP Clock"); //$NON-NLS-1$
		// As a daemon, the clock thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}
	/**
	 * Waits for the loop to exit without interrupting it, so the join can block for up to a minute
	 * while the thread sleeps.
	 */
	protected void stopSynchronous()
	{
		running = false;
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (Throwable t)
			{
			}
			thread = null;
		}
	}

	/**
	 * Returns at once; the loop ends after its current sleep.
	 */
	protected void stopAsynchronous()
	{
		running = false;
	}

	protected void stopNow()
	{
		running = false;
		 if (thread != null)
		{
			try
			{
				// Wakes the sleeping thread. run swallows the exception, sees running false and
				// exits.
				thread.interrupt();
			}
			catch (Throwable t)
			{
			}
			thread = null;
		}
	}

	public void run()
	{
		// initialise daylight saving time check
        TimeZone tz = TimeZone.getDefault();
        // Seeds the daylight saving state so that the first updateTime call does not post a
        // spurious time zone event.
        lastSummerTime = tz.inDaylightTime(new Date());
		while(running)
		{
			updateTime(true);

			// sleep until the next minute
			long currentTime = System.currentTimeMillis();
			// Sleeps up to the next whole minute. For example, if currentTime % 60000 is 45000, it
			// sleeps 15000 ms.
			long sleepTime = 60000 - (currentTime % 60000);
			try
			{
				// An interrupt ends the sleep early. The loop then updates and recomputes the
				// sleep time, which timeChanged relies on.
				Thread.sleep(sleepTime);
			}
			catch (Exception exc) {}
		}
	}

	public void timeChanged()
	{
		// force update of time immediately
		updateTime(false);
		// interrupt current sleep so next wake up time is set correctly
		if (thread != null)
		{
			thread.interrupt();
		}
	}

	private KLabel createLabel()
	{
		KLabel label = new KLabel();
		label.setHorizontalAlignment(ALIGNMENT_HCENTER);
		label.setVerticalAlignment(ALIGNMENT_BOTTOM);
		label.setForeground(foreground);
		label.setFont(font);

		return label;
	}

	private KMenu createMenu()
	{
		// Created with empty text; updateTime fills it in on the Qt thread.
		KMenu button = new KMenu("", true);
		button.setVerticalAlignment(ALIGNMENT_BOTTOM);
		button.setForeground(foreground);
		button.setPressedForeground(foreground);
		button.setFont(font);
		button.setInStatusBar(true);
		return button;
	}

	public void updateTime(final boolean checkSummerTime)
	{
		// update date and time displays
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				// The runnable may execute after release has nulled the menus, hence the null
				// checks.
				if (timeMenu != null)
				{
					((KPushButton) timeMenu)
							.setText(DateUtils.getCurrentTime(false));
				}
				if (dateMenu != null)
				{
					dateMenu.setText(DateUtils.getCurrentDate());
				}
			}
		});
		// The daylight saving check runs on the calling thread, not inside the queued runnable.
		TimeZone tz = TimeZone.getDefault();
		boolean nowSummerTime = tz.inDaylightTime(new Date());
		if (checkSummerTime && (lastSummerTime != nowSummerTime))
		{
			// this handles changes to summer/winter time
			Logger.debug("summer/winter time changed, now is " + //$NON-NLS-1$
				(nowSummerTime ? "summer" : "winter")); //$NON-NLS-1$ //$NON-NLS-2$
			// post a time zone event via the event admin
			EventAdmin ea = Activator.getEventAdmin();
			// Posted asynchronously with a null property dictionary; only the topic carries the
			// meaning.
			ea.postEvent(new Event("com/zennotec/settings/TIMEZONE", (Dictionary) null)); //$NON-NLS-1$
		}

		// Stored whether or not the check ran.
		lastSummerTime = nowSummerTime;
	}

	private void setAlarm(final int absTime)
	{
		// Stored immediately on the caller's thread; the widget changes are deferred to the Qt
		// thread.
		alarmTime = absTime;
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				// Check if we've been released
				if (KClock.this.isDisposed())
				{
					return;
				}
				// Any negative time hides the alarm icon.
				showAlarmIcon = absTime >= 0;
				alarmLabel.setVisible(showAlarmIcon);
				// With the alarm icon shown on a non-9-inch unit this is 15 + 26 + 8 = 49;
				// otherwise it is 15.
				timersLabel.setX(showAlarmIcon ? HORIZONTAL_INSET +
							ICON_SIZE.width() + ICON_INSET : HORIZONTAL_INSET);
				timeMenu.setSize(getTimeMenuSize());
				KClock.this.setWidth(timeMenu.getWidth() + dateMenu.getWidth());
				((KPushButton) timeMenu).setInsets(new KInsets(0, getTimeMenuTextInset(), TEXT_BOTTOM_INSET, 0));
				statusBar.repositionPlugins();
				// A negative time gives empty extra text and zero gives "00:00", since ignoreZero
				// is false.
				alarmClockMenuItem.setAdditionalText(formatTime(absTime, false, false));
			}
		});
	}

	/**
	 * Left text inset of the time button, which leaves room for each visible icon. On a non-9-inch
	 * unit with both icons shown: 15 + (26 + 8) + (26 + 8) = 83.
	 */
	final int getTimeMenuTextInset()
	{
		int inset = HORIZONTAL_INSET;
		if (showAlarmIcon)
		{
			inset += ICON_SIZE.width() + ICON_INSET;
		}
		if (showTimerIcon)
		{
			inset += ICON_SIZE.width() + ICON_INSET;
		}
		return inset;
	}

	final QSizeF getTimeMenuSize()
	{
		// Counts the visible icons, from 0 to 2, for the size lookup.
		int iconsShown = (showAlarmIcon ? 1 : 0) + (showTimerIcon ? 1 : 0);
		return GUIConstants.getStatusbarTimeSize(iconsShown);
	}

	private void updateShortTimers(long timerTime, int timerId, String displayName)
	{
		// Deferred to the Qt thread. The arguments are passed as timerId, timerTime, displayName.
		QCoreApplication.invokeLater(new KClockShortTimerUpdate(this, timerId, timerTime, displayName));
	}

	final void updateShortTimerName(int timerId, String timerName)
	{
		QCoreApplication.invokeLater(new KClockShortTimerRename(this, timerId, timerName));
	}

	/**
	 * Splits absTime into hours = absTime / 60 and mins = absTime % 60. For example, 125 with
	 * seconds true gives "02'05"; with seconds false the pieces go to DateUtils.getTimeValue. A
	 * negative value gives "", and zero gives "" or "00:00" depending on ignoreZero.
	 */
	static String formatTime(int absTime, boolean seconds, boolean ignoreZero) {
		int hours;
		int mins;
		String separator = seconds ? "'" : ":"; //$NON-NLS-1$ //$NON-NLS-2$

		if (absTime < 0) {
			return ""; //$NON-NLS-1$
		} else if (absTime == 0) {
			return ignoreZero ? "" : "00:00"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			hours = absTime / 60;
			mins = absTime % 60;
			if (seconds) {
				return (hours < 10 ? "0" : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ hours + separator + (mins < 10 ? "0" : "") + mins; //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				return DateUtils.getTimeValue(hours, mins, -1);
			}
		}
	}

	public void longPress(KAction action) {
		// don't care here
	}

	public void releasedLong(KAction action)
	{
		// A long release acts the same as a short one.
		releasedShort(action);
	}

	public void releasedShort(KAction action)
	{
		// start the relevant application or refresh access levels
		KComponent source = action.getSource();
		// The specific items are compared first. Any other KMenuItem that reaches this listener is
		// treated as a short-timer item, since those five are not compared individually.
		if ((source == dateSettings) || (source == timeSettings))
		{
			Hashtable<String, String> props = new Hashtable<String, String>(2);
			// check which component to show
			props.put("settings.show.datetime", 			//$NON-NLS-1$
				(source == dateSettings) ? "date" : "time"); //$NON-NLS-1$ //$NON-NLS-2$
			Activator.showApplication(
				"CP-SYS-PREFS", //$NON-NLS-1$
				-1, props);
		}
		else
		if (source == weeklyTimerMenuItem) {
			Activator.showApplication("CP-TPRG", //$NON-NLS-1$
				-1);
		} else
		if (source == alarmClockMenuItem) {
			Activator.showApplication("CP-ALARM", //$NON-NLS-1$
				-1);
		} else
		if (source instanceof KMenuItem) {
			Activator.showApplication("CP-SRTTMR", //$NON-NLS-1$
				-1);
		}
		else if (source == dateMenu) {
			this.checkAccessLevels("CP-TPRG"); //$NON-NLS-1$
			this.checkAccessLevels("CP-SYS-PREFS"); //$NON-NLS-1$
		}
		else if (source == timeMenu) {
			this.checkAccessLevels("CP-SYS-PREFS"); //$NON-NLS-1$
			this.checkAccessLevels("CP-ALARM"); //$NON-NLS-1$
			this.checkAccessLevels("CP-SRTTMR"); //$NON-NLS-1$
		}
	}

	public void risingEdge(KAction action) {
		// don't care here
	}

	public void resetResources()
	{
		// Re-reads every localized string after a language change. setAlarm re-formats the alarm
		// text and re-lays out the icons, and updateTime(false) redraws the date and time without
		// a daylight saving check.
		weeklyTimerMenuItem.setText(Activator.getLocalizedString(RESOURCE_KEY_WEEKLY_TIMER));
		alarmClockMenuItem.setText(Activator.getLocalizedString(RESOURCE_KEY_ALARM_CLOCK));
		setAlarm(alarmTime);
		updateTime(false);
		dateSettings.setText(Activator.getLocalizedString(RESOURCE_KEY_DATE_SETTINGS));
		timeSettings.setText(Activator.getLocalizedString(RESOURCE_KEY_TIME_SETTINGS));
		// The alignment is taken from each menu's own RTL state, mirrored the same way as in
		// addDateMenu and addTimeMenu.
		timeMenu.setHorizontalAlignment(timeMenu.isRTL() ?
			ALIGNMENT_RIGHT : ALIGNMENT_LEFT);
		dateMenu.setHorizontalAlignment(dateMenu.isRTL() ?
			ALIGNMENT_LEFT : ALIGNMENT_RIGHT);
		ShortTimerService shortTimerService =
			(ShortTimerService) Activator.getApplicationService(
			"CP-SRTTMR", -1); //$NON-NLS-1$
		if (shortTimerService != null)
		{
			ShortTimer [] shortTimers = shortTimerService.getShortTimers();
			if (shortTimers != null)
			{
				for (int i = 0; i < shortTimers.length; i++)
				{
					if (shortTimers[i] != null)
					{
						// Short-timer names are re-queued so the items pick up any localized
						// names.
						updateShortTimerName(shortTimers[i].getTimerId(), shortTimers[i].getName());
					}
				}
			}
		}
	}

	/**
	 * Application types not listed below are ignored.
	 */
	public void checkAccessLevels(String appType)
	{
		// get access level for this app
		int accessLevel = Activator.getApplicationAccessLevel(appType,
			-1);

		// set button's access level
		if (appType.equals("CP-TPRG")) //$NON-NLS-1$
		{
			weeklyTimerMenuItem.setAccessLevel(accessLevel);
		}
		else
		if (appType.equals("CP-SYS-PREFS")) //$NON-NLS-1$
		{
			dateSettings.setAccessLevel(accessLevel);
			timeSettings.setAccessLevel(accessLevel);
		}
		else
		if (appType.equals("CP-ALARM")) //$NON-NLS-1$
		{
			alarmClockMenuItem.setAccessLevel(accessLevel);
		}
		else
		if (appType.equals("CP-SRTTMR")) //$NON-NLS-1$
		{
			// Gives all five short-timer items the same level, whether or not they are shown.
			for (int i = 0; i < 5; i++)
			{
				shortTimerMenuItems[i].setAccessLevel(accessLevel);
			}
		}
	}

	public void applicationCreated(ApplicationService appService)
	{
		String type = ((DefaultCPConfigurable) appService).getType();
		if ("CP-ALARM".equals(type)) //$NON-NLS-1$
		{
			// add the alarm clock item if not already present
			// and listen for changes
			int index = timeMenu.getMenuItemIndex(alarmClockMenuItem);
			if (index == -1)
			{
				timeMenu.addItem(alarmClockMenuItem);
			}
			AlarmClockService alarmClockService = (AlarmClockService)
				appService;
			if (alarmClockService != null)
			{
				alarmClockService.addAlarmClockListener(this);
			}
		}
		else
		if ("CP-TPRG".equals(type)) //$NON-NLS-1$
		{
			int index = dateMenu.getMenuItemIndex(weeklyTimerMenuItem);
			if (index == -1)
			{
				dateMenu.addItem(weeklyTimerMenuItem);
			}
		}
		else
		if ("CP-SRTTMR".equals(type)) //$NON-NLS-1$
		{
			ShortTimerService shortTimerService = (ShortTimerService)
				appService;
			if (shortTimerService != null)
			{
				// Resets all five slots and then repopulates them from the new service.
				initShortTimers(shortTimerService);
				shortTimerService.addShortTimerListener(this);
			}
		}
	}

	public void applicationDeleting(ApplicationService appService)
	{
		String type = ((DefaultCPConfigurable) appService).getType();
		if ("CP-ALARM".equals(type)) //$NON-NLS-1$
		{
			// Removing a service only detaches its menu item; listener removal happens in release.
			timeMenu.removeItem(alarmClockMenuItem);
		}
		else
		if ("CP-TPRG".equals(type)) //$NON-NLS-1$
		{
			dateMenu.removeItem(weeklyTimerMenuItem);
		}
		else
		if ("CP-SRTTMR".equals(type)) //$NON-NLS-1$
		{
			// Clears all short-timer slots, hides the timer icon and resizes the panel.
			removeShortTimers();
		}
	}

	/**
	 * @see com.zennotec.cp.app.guimodel.KStatusBarPlugin#getStatusbarPosition()
	 */
	public int getStatusbarPosition()
	{
		// Slot 1 in the status bar.
		return 1;
	}

	/**
	 * @see com.zennotec.cp.app.guimodel.KStatusBarPlugin#createStatusComponent()
	 */
	public KComponent createStatusComponent()
	{
		// The panel itself is the status component.
		return this;
	}

	/**
	 * @see com.zennotec.cp.app.guimodel.KStatusBarPlugin#onLanguageChanged()
	 */
	public void onLanguageChanged() {
			resetResources();
	}

	/**
	 * @see com.zennotec.cp.app.stimer.ShortTimerListener#shortTimerUpdated(com.zennotec.cp.app.stimer.ShortTimer)
	 */
	public void shortTimerUpdated(ShortTimer timer) {
		updateShortTimerName(timer.getTimerId(), timer.getName());
	}

	/**
	 * @see com.zennotec.cp.app.stimer.ShortTimerListener#remainingTimeChanged(java.lang.String, int, long)
	 */
	public void remainingTimeChanged(String timerName, int timerID, long time) {
		// Only forwards the remaining time; no widget work happens on the calling thread.
		updateShortTimers(time, timerID, timerName);
	}

	/**
	 * @see com.zennotec.cp.app.stimer.ShortTimerListener#timerStopped(java.lang.String, int)
	 */
	public void timerStopped(String timerName, int timerID) {
		// A stop is reported as time 0, the same value initShortTimers uses for idle timers.
		updateShortTimers(0, timerID, timerName);
	}

	/**
	 * @see com.zennotec.cp.app.stimer.ShortTimerListener#timerStarted(com.zennotec.cp.app.stimer.ShortTimer)
	 */
	public void timerStarted(ShortTimer timer) {
		// Starts from the timer's current remaining time.
		updateShortTimers(timer.getRemainingTime(), timer.getTimerId(), timer.getName());
	}

	/**
	 * @see com.zennotec.cp.app.guimodel.KStatusBarPlugin#setAllSelected(boolean)
	 */
	public void setAllSelected(boolean selected) {
		// don't care
	}

	/**
	 * @see com.zennotec.cp.app.alarmclock.AlarmClockListener#alarmClockUpdated(int)
	 */
	public void alarmClockUpdated(int time) {
		// Forwards to setAlarm, which stores the time and schedules the icon and layout update.
		setAlarm(time);
	}

}
