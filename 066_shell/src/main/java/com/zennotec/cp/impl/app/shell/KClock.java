package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Locale;
import java.util.TimeZone;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Statusbar clock UI Contains panel with date label, drop down menu. The class
 * is responsible for showing and updating time, showing and hiding drop down
 * menu and acting as an event listener for all menus.
 * 
 */
public class KClock implements Runnable, KActionListener, MouseListener {

    /** 137x45px is preffered size for date (panel). */
    private static final Dimension DATE_SIZE = new Dimension(137, 45);

    /** 86x22px - preffered size for time label. */
    private static final Dimension TIME_SIZE = new Dimension(86, 22);

    /** 86x45px is preffered size for time panel. */
    private static final Dimension TIME_PANEL_SIZE = new Dimension(
            TIME_SIZE.width, DATE_SIZE.height);

    /** Resource key for weekly timer menu item. */
    private static final String RESOURCE_KEY_WEEKLY_TIMER = "STATUSBAR_WEEKLY_TIMER";

    /** Resource key for date settings menu item. */
    private static final String RESOURCE_KEY_DATE_SETTINGS = "STATUSBAR_DATE_SETTINGS";

    /** Resource key for time settings menu item. */
    private static final String RESOURCE_KEY_TIME_SETTINGS = "STATUSBAR_TIME_SETTINGS";

    /** Resource key for alarm clock menu item. */
    private static final String RESOURCE_KEY_ALARM_CLOCK = "STATUSBAR_ALARM_CLOCK";

    /** Current date. */
    private Date date;

    /** Time formatter. */
    private SimpleDateFormat timeFormat;

    /** Clock thread flag. */
    private boolean running;

    /** Thread that runs the clock. */
    private Thread thread;

    /** Text label that displays time. */
    private KLabel timeLabel;

    /** Text button that displays current day. */
    private KPushButton dateLabel;

    /** Label with alarm clock icon. */
    private KLabel alarmLabel;

    /** Label with timers icon. */
    private KLabel timersLabel;

    /** Panel that holds the date and time parts. */
    private KPanel timePanel;

    /** Panel that displays time. */
    private KPushButton alarmPanel;

    /** Font object. */
    private Font font;

    /** Weekly timer events drop down menu. */
    protected KMenu dateMenu;

    /** Alarm clock events drop down menu. */
    protected KMenu timeMenu;

    /** Weekly timer menu item. */
    private KMenuItem weeklyTimerMenuItem;

    /** Date settings menu item. */
    private KMenuItem dateSettings;

    /** Time settings menu item. */
    private KMenuItem timeSettings;

    /** Alarm clock menu item. */
    private KMenuItem alarmClockMenuItem;

    /** Short timers menu items. */
    private KMenuItem[] shortTimerMenuItems;

    /** Statusbar that the UI is created for. */
    private final KStatusbarImpl statusbar;

    /** Text prefix for alarm clock menu. */
    private String alarmString;

    /** The active alarm time, or -1 for no alarm. */
    private int alarmTime = -1;

    /** Times for all elements in menu items. */
    private int[] shortTimes;

    /** Whether summer time was in effect at the last check. */
    private boolean lastSummerTime;

    /** constructor. */
    public KClock(KStatusbarImpl statusbar, Color highlightColor) {
        this.statusbar = statusbar;
        date = new Date();
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Env env = Env.getShared();
        int fontSize = 18;
        String fontName = "Arial";
        font = env.getFont(fontName, fontSize, 0);
        Color foreground = LookAndFeel.getLFColor("StatusBar", "Text Color");
        alarmPanel = new KPushButton();
        alarmPanel.setPressedBackground(highlightColor);
        alarmPanel.setSize(TIME_PANEL_SIZE);
        // The alarm panel starts one pixel left of the date button's right edge (137 - 1 = 136),
        // so the two overlap by one pixel and no gap shows between them.
        alarmPanel.setLocation(DATE_SIZE.width - 1, 0);
        // alarm label
        alarmLabel = createLabel(foreground);
        Image alarmIcon = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", "CP_SB_alarm-clock");
        alarmLabel.setIcon(alarmIcon);
        alarmLabel.setIconTextGap(2);
        alarmLabel.setIconPosition(0, 0);
        alarmLabel.setBounds(10, 1, 20, 20);
        alarmLabel.setVisible(false);
        // timers label
        timersLabel = createLabel(foreground);
        Image timersIcon = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", "CP_SB_timer");
        timersLabel.setIcon(timersIcon);
        timersLabel.setIconTextGap(2);
        timersLabel.setIconPosition(0, 0);
        timersLabel.setBounds(34, 1, 20, 20);
        timersLabel.setVisible(false);
        // time label
        timeLabel = createLabel(foreground);
        timeLabel.setHorizontalAlignment(0);
        // The time label forms the second row: it starts at y = 22 + 1 = 23, below the 20-pixel
        // icon row that begins at y = 1.
        timeLabel.setBounds(2, TIME_SIZE.height + 1, TIME_SIZE.width,
                TIME_SIZE.height);
        // first row in time panel
        alarmPanel.add(alarmLabel);
        alarmPanel.add(timersLabel);
        // second row in time panel
        alarmPanel.add(timeLabel);
        // date panel
        dateLabel = createButton(foreground);
        dateLabel.setPressedBackground(highlightColor);
        dateLabel.setMinimumSize(DATE_SIZE);
        dateLabel.setSize(DATE_SIZE);
        dateLabel.setLocation(0, 0);
        dateLabel.setWordwrap(false);
        timePanel = new KPanel(null, "TimePanel");
        timePanel.add(dateLabel);
        timePanel.add(alarmPanel);

        dateLabel.addMouseListener(this);
        alarmPanel.addMouseListener(this);
        // Clicks on the child labels are routed to the alarm panel, so every part of the time area
        // opens the same menu through the panel's mouse listener.
        alarmLabel.setRedirectInput(alarmPanel);
        timersLabel.setRedirectInput(alarmPanel);
        timeLabel.setRedirectInput(alarmPanel);

        dateMenu = new KMenu();
        weeklyTimerMenuItem = new KMenuItem(statusbar
                .getLocalizedProperty(RESOURCE_KEY_WEEKLY_TIMER));
        dateSettings = new KMenuItem(statusbar
                .getLocalizedProperty(RESOURCE_KEY_DATE_SETTINGS));
        // Menu order matters: releasedShort treats index 0 as date settings and index 1 as weekly
        // timer, and mouseReleased removes or re-adds the weekly timer item only at the end.
        dateMenu.addMenu(dateSettings);
        dateMenu.addMenu(weeklyTimerMenuItem);
        dateMenu.addActionListener(this);

        alarmString = statusbar.getLocalizedProperty(RESOURCE_KEY_ALARM_CLOCK);
        alarmClockMenuItem = new KMenuItem(alarmString);
        timeMenu = new KMenu();
        // Five short timer slots; updateShortTimers indexes these arrays by timerId, so timerId
        // must be 0 to 4.
        shortTimes = new int[5];
        shortTimerMenuItems = new KMenuItem[5];
        for(int i=0; i<5; i++){
            shortTimerMenuItems[i] = new KMenuItem("Short timer " + (i + 1));
        }         
        timeSettings = new KMenuItem(statusbar
                .getLocalizedProperty(RESOURCE_KEY_TIME_SETTINGS));
        // Time settings stays at index 0 and the alarm item is added at index 1; short timer items
        // are appended after them, and releasedShort relies on this order.
        timeMenu.addMenu(timeSettings);
        timeMenu.addMenu(alarmClockMenuItem);
        timeMenu.addActionListener(this);
    }

    /** Clean-up resources. */
    protected void dispose() {
        // The thread is interrupted rather than joined, so dispose returns without waiting for a
        // sleeping clock thread to wake.
        stopNow();
        getUI().dispose();
        if (dateMenu != null) {
            dateMenu.dispose();
            dateMenu = null;
        }
        if (timeMenu != null) {
            timeMenu.dispose();
            timeMenu = null;
        }
        date = null;
        timeFormat = null;
        timeLabel = null;
        dateLabel = null;
        timePanel = null;
        alarmPanel = null;
        alarmLabel = null;
        timersLabel = null;
    }

    /** Start background thread. */
    protected void start() {
        running = true;
        // A daemon thread, so the running clock never keeps the JVM alive on its own.
        thread = new Thread(this, "KP Clock");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stop background thread. */
    protected void stopSynchronous() {
        running = false;
        if (thread != null) {
            try {
                // Blocks until run sees running == false, which may take up to a minute because
                // the thread is usually in its sleep.
                thread.join();
            } catch (Throwable t) {
                // Ignore
            }
            thread = null;
        }
    }

    /** Stop background thread. */
    protected void stopAsynchronous() {
        running = false;
    }

    /** Stop background thread. */
    protected void stopNow() {
        // Clearing the flag before the interrupt makes the woken loop exit instead of going round
        // again.
        running = false;
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Throwable t) {
                // Ignore
            }
            thread = null;
        }
    }

    public void run() {
        TimeZone tz = TimeZone.getDefault();
        // Seeds the daylight-saving state so the first updateTime(true) does not post a change
        // event at start-up.
        lastSummerTime = tz.inDaylightTime(new Date());
        while (running) {
            updateTime(true);
            long currentTime = System.currentTimeMillis();
            // Sleep until the start of the next minute.
            long sleepTime = 60000 - (currentTime % 60000);
            try {
                // An interrupt ends the sleep early; the loop then checks running again.
                Thread.sleep(sleepTime);
            } catch (Exception ignored) {

            }
        }
    }


    /**
     * Create label.
     * 
     * @param foreground
     *                Foreground color.
     * @return Text label.
     */
    private KLabel createLabel(Color foreground) {
        KLabel label = new KLabel();
        label.setFlag(8, true);
        label.setHorizontalAlignment(0);
        label.setVerticalAlignment(3);
        label.setForeground(foreground);
        label.setFont(font);
        return label;
    }

    /**
     * Create pushbutton.
     * 
     * @param foreground
     *                Foreground color.
     * @return pushbutton.
     */
    private KPushButton createButton(Color foreground) {
        KPushButton button = new KPushButton();
        button.setHorizontalAlignment(0);
        button.setVerticalAlignment(3);
        button.setForeground(foreground);
        button.setPressedForeground(foreground);
        button.setFont(font);
        return button;
    }



    /** Update time labels. */
    public void updateTime(boolean checkSummerTime) {
        timeLabel.setText(DateUtils.getCurrentTime(false));
        dateLabel.setText(DateUtils.getCurrentDate());

        // We check the summer/winter time once per minute.
        TimeZone tz = TimeZone.getDefault();
        boolean nowSummerTime = tz.inDaylightTime(new Date());

        // A change is reported only when the caller asks for the check; resetResources passes
        // false so that a relabel posts no event but still refreshes lastSummerTime.
        if (checkSummerTime && lastSummerTime != nowSummerTime) {
            // The timezone has changed in just the last minute.
            Logger.debug("summer/winter time changed, now is "
                    + (nowSummerTime ? "summer" : "winter"));

            EventAdmin ea = ((ApplicationManagerImpl)statusbar.shell).eventAdmin;
            // The event carries no properties; listeners only learn that the timezone state
            // changed.
            ea.postEvent(new Event("com/zennotec/settings/timezone_modified", (Dictionary)null));

        }

        lastSummerTime = nowSummerTime;
    }

    /**
     * Returns statusbar clock UI component.
     * 
     * @return statusbar clock UI component
     */
    public PComponent getUI() {
        return timePanel;
    }

    /** Updates the alarm clock display. */
    public void setAlarm( int absTime ) {
        alarmTime = absTime;
        // A negative time hides the icon, and formatTime then returns an empty suffix, leaving
        // just the alarm text.
        alarmLabel.setVisible(absTime >= 0);
        alarmClockMenuItem.setText(alarmString + formatTime(absTime, false,false) );
    }

    /**
     * The user has set or changed the given timer.
     * updates short timers display.
     */
    public void updateShortTimers( int totalTime, int timerId, String timerName ) {

        shortTimes[timerId] = totalTime;
        KMenuItem shortTimerMenu = shortTimerMenuItems[timerId];

        // A null name removes the item from the menu, but its slot in shortTimes still takes
        // totalTime.
        if (timerName == null) {
            // Remove short timer menu item.
            int menuIndex = timeMenu.indexOf(shortTimerMenu);
            if (menuIndex != -1) {
                timeMenu.removeMenuAt(menuIndex);
            }
        } else {
            if (timeMenu.indexOf(shortTimerMenu) == -1) {
                // Add short timer menu item.
                timeMenu.addMenu(shortTimerMenu);
            }
        }
        int totalTimes = 0;
        for(int i=0;i<5;i++){
            totalTimes = totalTimes+shortTimes[i];
        }
        // The timers icon shows while any of the five slots holds a positive total.
        if (totalTimes > 0){
            timersLabel.setVisible(true);
        }else{
            timersLabel.setVisible(false);
        }
        // With a null name this text starts with "null"; it is set even on an item that was just
        // removed.
        shortTimerMenu.setText(timerName + formatTime(totalTime, true, true));
        timeMenu.repaint();
    }

    /** Returns formatted time string. */
    private static String formatTime( int absTime, boolean seconds, boolean zeroIsBlank ) {
        // Short timers use an apostrophe separator, for example 125 gives "    02'05". The alarm
        // display is formatted by DateUtils.
        String separator = seconds ? "'" : ":";
        if (absTime < 0) return "";
        // A zero short timer shows no time, while a zero alarm shows "    00:00".
        if (absTime == 0) return zeroIsBlank ? "" : "    00:00";
        // absTime is in units of which 60 make the next unit, for example 125 gives 2 and 5.
        int hours = absTime / 60;
        int mins = absTime % 60;
        if (seconds) {
            return "    " + (hours < 10 ? "0" : "") + hours + separator + (mins < 10 ? "0" : "") + mins;
        }
        return "    " + DateUtils.getTimeValue(hours, mins, -1);
    }

    public void longPress(KAction kAction) {
        // Do nothing.
    }

    public void releasedLong(KAction kAction) {
        releasedShort(kAction);
    }

    /** Event triggered when menu item is short-pressed. */
    public void releasedShort(KAction kAction) {
        PComponent source = kAction.getSource();
        if (source instanceof KMenu) {
            int selectedIndex = ((KMenu) source).getSelectedIndex();
            if (Logger.isDebugOn()) Logger.debug("selected: " + selectedIndex);
            // -1 means nothing is selected, so no application is launched.
            if (selectedIndex == -1) return;
            if (source == dateMenu) {
                int selected = dateMenu.getSelectedIndex();
                if (selected == 1) {
                    statusbar.shell.showApplication("CP-TPRG", -1);
                } else if (selected == 0) {
                    // Launch app and open correct tab
                    System.setProperty("bje.settings.show.datetime", "true");
                    statusbar.shell.showApplication("CP-SYS-PREFS", -1);
                    System.setProperty("bje.settings.show.datetime", "");
                }
            } else if (source == timeMenu) {
                int selected = timeMenu.getSelectedIndex();
                if (selected == 0) {
                    // Launch app and open correct tab
                    System.setProperty("bje.settings.show.datetime", "true");
                    statusbar.shell.showApplication("CP-SYS-PREFS", -1);
                    System.setProperty("bje.settings.show.datetime", "");
                } else if (selected == 1 && alarmClockMenuItem == timeMenu.getMenuAt(1)) {
                    statusbar.shell.showApplication("CP-ALARM", -1);
                } else {
                    statusbar.shell.showApplication("CP-SRTTMR", -1);
                }
            }
        }
    }

    public void risingEdge(KAction kAction) {
        // Do nothing.
    }

    public void mousePressed(MouseEvent e) {
        Object source = e.getSource();
        if(source == dateLabel || source == alarmPanel || source == alarmLabel || source == timersLabel || source == timeLabel){
        }
    }

    public void mouseReleased(MouseEvent e) {

        Object source = e.getSource();
        if(source == dateLabel){
            // The weekly timer item is offered only while a weekly timer application exists; this
            // is checked again on every open.
            if(((ApplicationManagerImpl)statusbar.shell).getApplication("CP-TPRG", -1) != null){
                int index = dateMenu.indexOf( weeklyTimerMenuItem );
                if (index == -1) dateMenu.addMenu( weeklyTimerMenuItem );
            }else{
                int index = dateMenu.indexOf( weeklyTimerMenuItem );
                if (index != -1) dateMenu.removeMenuAt( index );
            }
            statusbar.checkAccessLevels( "CP-TPRG" );
            statusbar.checkAccessLevels( "CP-SYS-PREFS" );
            // Access levels are refreshed just before the menu is shown, so the items reflect the
            // current levels.
            showMenu(0, 435, dateMenu);

        }else if(source == alarmPanel || source == alarmLabel || source == timersLabel || source == timeLabel){
            if(((ApplicationManagerImpl)statusbar.shell).getApplication("CP-ALARM", -1) != null){
                int index = timeMenu.indexOf(alarmClockMenuItem);
                if (index == -1) timeMenu.addMenu(alarmClockMenuItem);
            }else{
                int index = timeMenu.indexOf(alarmClockMenuItem);
                if (index != -1) timeMenu.removeMenuAt(index);
            }
            statusbar.checkAccessLevels( "CP-SYS-PREFS" );
            statusbar.checkAccessLevels( "CP-ALARM" );
            statusbar.checkAccessLevels( "CP-SRTTMR" );
            // The time menu opens at the x position of the time panel, right after the 137-pixel
            // date area.
            showMenu(DATE_SIZE.width, 435, timeMenu);
        }
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }

    /**
     * Calcs the needed size of the Menu & runs it.
     */
    private void showMenu(int bottomX, int bottomY, KMenu menu) {
        Dimension size = menu.getMinimumSize();
        // Show menu above the given bottom point
        int width = 0;
        if(menu.equals(dateMenu)){
            width = dateLabel.getWidth();
        }else{
            width = timeLabel.getWidth();
        }          
        // In right-to-left layout the menu's right edge is aligned with the right edge of the
        // label width; otherwise its left edge sits at bottomX.
        menu.initLocation(menu.isRightToLeft() ? bottomX + width
                - menu.getMinimumSize().width : bottomX, bottomY
                - size.height);
        // A repeated press on the same area toggles the menu closed.
        menu.setVisible(!menu.isVisible());
    }

    /** Updates resources.Used for localization. */
    public void resetResources() {
        weeklyTimerMenuItem.setText( statusbar.getLocalizedProperty( RESOURCE_KEY_WEEKLY_TIMER  ) );

        alarmString = statusbar.getLocalizedProperty(RESOURCE_KEY_ALARM_CLOCK);
        // This re-applies the stored alarm so its menu text picks up the new prefix.
        setAlarm(alarmTime);

        updateTime( false );
        dateSettings.setText( statusbar.getLocalizedProperty( RESOURCE_KEY_DATE_SETTINGS  ) );
        timeSettings.setText( statusbar.getLocalizedProperty( RESOURCE_KEY_TIME_SETTINGS  ) );
    }

    /** Called after an application's access level is changed. */
    public void checkAccessLevels( KApplication app, String appType, int instanceId) {
        if( appType.equals( "CP-TPRG" ) ){
            weeklyTimerMenuItem.setAccessLevel( app.getAccessLevel());
        }else if( appType.equals( "CP-SYS-PREFS" ) ) {
            dateSettings.setAccessLevel( app.getAccessLevel() );
            timeSettings.setAccessLevel( app.getAccessLevel() );
        }else if( appType.equals( "CP-ALARM" ) ){
            alarmClockMenuItem.setAccessLevel( app.getAccessLevel() );
        }else if( appType.equals( "CP-SRTTMR" ) ){
            // All five short timer items share the short timer app's access level, whether or not
            // they are in the menu.
            for(int i=0; i<5; i++){
                shortTimerMenuItems[i].setAccessLevel( app.getAccessLevel() );
            }
        }
    }
}
