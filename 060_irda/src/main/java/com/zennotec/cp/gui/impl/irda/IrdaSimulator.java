package com.zennotec.cp.gui.impl.irda;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.irda.IRFunction;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QKeyEvent;

import java.io.PrintStream;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Turns desktop key events into simulated IR events posted to EventAdmin. It is also the "irda"
 * console command group and the tracker customizer that keeps eventAdmin current.
 */
public class IrdaSimulator extends QObject implements PluggableCommands,
        ServiceTrackerCustomizer {

    /** The filter for what services we're looking for. */
    private static final String FILTER = new StringBuffer().append("(|(objectClass=").append(EventAdmin.class.getName()).append("))").toString();
    
    /** Delay in milliseconds before a long key press action. */
    private static final int LONG_PRESS_DELAY = 500;

    /** Delay in milliseconds before an extra long key press. */
    private static final int EXTRA_LONG_PRESS_DELAY = 3000;
    
    /** Command group name. */
    private static final String GROUP_NAME = "irda";

    /** List command name. */
    private static final String CMD_LIST = "list";

    /** Start command. */
    private static final String CMD_START = "start";

    /** Stop command */
    private static final String CMD_STOP = "stop";
    
    /** Whether the simulator is started. */
    private boolean started = false;

    /** Key pressed. */
    private int keyDown = -1;

    /** Time the key was pressed. */
    private long timePressed = -1;
    
    /** Keypad press time out timer. */
    private QTimer timer;

    /** Local BundleContext. */
    private BundleContext bc;
    
    /** Service tracker for EventAdmin service. */
    private ServiceTracker tracker;
    
    /** Used to post IR events. */
    private EventAdmin eventAdmin;

    /**
     * <p>The IrdaSimulator class is used to simulate keypresses as IR events. 
     * By pressing and releasing a key, the IrdaSimulator will post a "pressed" 
     * and "released" event respectively to the EventAdmin service.</p>
     * 
     * <p>A slighlty more complex process is used to simulate long key press 
     * actions. This is achieved by registering the IrdaSimulator as an event 
     * filter. Therefore, when a desktop key is pressed, the eventFilter() 
     * method will be invoked. This method analyses the key that was pressed 
     * and will start a time out timer. Once the timer has completed, a LONG or 
     * EXTRA LONG key press action will be posted (and the time out timer 
     * restarted).</p>
     * 
     * @param bc
     *            the local bundle context.
     */
    public IrdaSimulator(BundleContext bc) {

        this.bc = bc;

        try {
            // Passing this as the customizer routes service arrival and departure to addingService
            // and removedService, which set and clear eventAdmin.
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
        } catch (InvalidSyntaxException e) {
        }
        
        // Opening the tracker delivers an EventAdmin that is already registered to addingService,
        // so eventAdmin can be set before the constructor returns.
        tracker.open();

        // setup the timer
        timer = new QTimer();
        // Single shot, so each expiry calls timer() once. timer() restarts it itself for the extra
        // long stage, giving at most one long and one extra long event per press.
        timer.setSingleShot(true);
        timer.timeout.connect(this, "timer()");
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.trolltech.qt.core.QObject#eventFilter(com.trolltech.qt.core.QObject, com.trolltech.qt.core.QEvent)
     */
    public boolean eventFilter(QObject obj, QEvent event) {
        
        // Key events are only observed here. The method always returns the base filter's result,
        // so the view still receives them.
        if (event instanceof QKeyEvent) {

            // explicitly ignore event if we can't handle it
            event.ignore();

            final QKeyEvent keyEvent = (QKeyEvent) event;

            // Auto-repeat events are skipped, so holding a key posts one press and does not
            // restart the long press timer.
            if (!keyEvent.isAutoRepeat()) {
                // check if any of the modifiers are satisfied
                boolean mods = keyEvent.modifiers().isSet(
                        new Qt.KeyboardModifier[] {
                                Qt.KeyboardModifier.ControlModifier,
                                Qt.KeyboardModifier.AltModifier });

                // This is set on release too, so the release events carry the key code of the
                // release event.
                keyDown = keyEvent.key();

                // only let key codes between 49 and 254 through
                boolean acceptKey = (keyDown > 48 && keyDown < 255);

                // key press events: post the press and start the timer
                if (mods && acceptKey && event.type() == QEvent.Type.KeyPress) {

                    // post "pressed" event
                    postEvent(1, new Integer(keyDown));

                    // start the timer
                    timer.setInterval(LONG_PRESS_DELAY);
                    timer.start();
                    // The release delay is measured from this time. For example, a release after
                    // 1200 ms falls in 500 <= 1200 < 3000 and posts action 6; a release after 3500
                    // ms posts action 10.
                    timePressed = System.currentTimeMillis();
                }
                // key release events 
                else if (mods && acceptKey
                        && event.type() == QEvent.Type.KeyRelease) {

                    // kill the timer
                    timer.stop();

                    // calculate delay between key press and key release
                    final long delay = System.currentTimeMillis() - timePressed;
                    
                    // release event was received within 1 x LONG_PRESS_DELAY
                    if (delay < LONG_PRESS_DELAY) {
                        // post "released" event
                        postEvent(2, new Integer(keyDown));
                    }
                    // release event was received within EXTRA_LONG_PRESS_DELAY
                    else if (delay < EXTRA_LONG_PRESS_DELAY) {
                        // Simulate a long press by posting a long press 
                        // release event
                        postEvent(6, new Integer(
                                keyDown));
                    } else {
                        // Simulate an extra long press by posting an extra 
                        // long release event
                        postEvent(10,
                                new Integer(keyDown));
                    }

                    // reset key down / time
                    keyDown = -1;
                    timePressed = -1;
                }
            }
        }

        // The base result is returned unchanged for every event, handled or not.
        return super.eventFilter(obj, event);
    }

    /**
     * Adds the simulator as an event filter.
     */
    public void startSimulator() {

        // Repeated start calls do nothing while the flag is set.
        if (started) {
            return;
        }

        // Queued with invokeLater so the filter is installed on the Qt event thread, whichever
        // thread calls this.
        QCoreApplication.invokeLater(new QTRunnable() {

            /**
             * (non-Javadoc)
             * 
             * @see com.zennotec.cp.app.gui.util.QTRunnable#safeRun()
             */
            public void safeRun() {
                QObject obj = (QObject) KUtils.getView();
                obj.installEventFilter(IrdaSimulator.this);
            }
        });

        // The flag changes at once, although the install only happens when the queued runnable
        // runs.
        started = true;
    }

    /**
     * Removes the IRDASimulator as an event filter.
     */
    public void stopSimulator() {

        if (!started) {
            return;
        }

        // Queued like the install, so a stop issued right after a start runs after the pending
        // install.
        QCoreApplication.invokeLater(new QTRunnable() {

            /**
             * (non-Javadoc)
             * 
             * @see com.zennotec.cp.app.gui.util.QTRunnable#safeRun()
             */
            public void safeRun() {
                QObject obj = (QObject) KUtils.getView();
                obj.removeEventFilter(IrdaSimulator.this);
            }
        });

        started = false;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[], java.io.PrintStream)
     */
    public void executeCommand(String cmd, String[] args, PrintStream out) {

        // Command names other than list, start and stop are ignored without output.
        if (CMD_LIST.equals(cmd)) {
            listIrFunctions(out);
        }
        else if (CMD_START.equals(cmd)) {
            startSimulator();
        }
        else if (CMD_STOP.equals(cmd)) {
            stopSimulator();
        }
    }

    /**
     * List saved IR functions.
     *
     * @param out The PrintStream to use.
     */
    private void listIrFunctions(PrintStream out) {

        // With no functions the buffer stays empty and a blank line is printed.
        IRFunction[] functions = Activator.irRemoteControl.listFunctions();

        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < functions.length; i++) {
            buff.append("ID: ").append(functions[i].getId());
            buff.append(", Name: ").append(functions[i].getName());
            buff.append(", Key: ").append(functions[i].getMappingKey());
            buff.append(", Value: ").append(functions[i].getValueAsString());
            if (functions[i].isScene()) {
                buff.append(", Scene ID: ").append(functions[i].getSceneUniqueId());
            }
            buff.append('\n');
        }

        out.println(buff.toString());
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
     */
    public CommandInfo[] getCommandsInfo() {

        // The array size must match the three entries filled in below.
        CommandInfo[] info = new CommandInfo[3];

        // command to start the simulator
        info[0] = new CommandInfo(new String[] { CMD_START },
             "Starts listening for key events",
             new String[0]);

        // command to stop the simulator
        info[1] = new CommandInfo(new String[] { CMD_STOP },
             "Stops listening for key events",
             new String[0]);

        // command to list available IrFunctions
        info[2] = new CommandInfo(new String[] { CMD_LIST },
             "Lists available IR functions",
             new String[0]);

        return info;
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
     */
    public String getGroupHelpMessage() {
        return "IR remote control test commands.";
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
     */
    public String getGroupName() {
        return GROUP_NAME;
    }

    /**
     * Posts an IR event to the EventAdmin service.
     * 
     * @param action
     *            the action code.
     * @param keyCode
     *            the key code that was pressed.
     */
    private void postEvent(int action, Integer keyCode) {

        final Hashtable props = new Hashtable();
        props.put("key", keyCode);
        props.put("action", new Integer(action));
        // Every simulated event goes to this topic, with "key" and "action" as Integer properties.
        // EventAdmin.postEvent delivers asynchronously.
        eventAdmin.postEvent(new Event("com/zennotec/infrared", props));
    }
    
    /**
     * Called when the time out time has completed. This method handles the 
     * sending of "extra long" and "long key press" actions.
     */
    protected void timer() {
        // The current interval tells which stage expired: 500 means the long stage, anything else
        // the extra long stage. For a key held 4 s, action 5 is posted at 500 ms and action 9 at
        // 500 + 3000 = 3500 ms after the press.
        boolean bLongDelay = timer.interval() == LONG_PRESS_DELAY;
        
        // long press action first, extra long press action afterwards
        int nAction = bLongDelay? 5 : 9;

        postEvent(nAction, new Integer(keyDown));
        
        // if the key was still pressed postpone the timer
        if (bLongDelay) {
            // Switching the interval makes the next expiry read as the extra long stage. A new
            // press sets it back to 500.
            timer.setInterval(EXTRA_LONG_PRESS_DELAY);
            timer.start();
        }
    }

    /**
     * Called when the EventAdmin service is added.
     * 
     * @param sRef
     *            A reference to the service.
     */
    public Object addingService(ServiceReference sRef) {
        // The object returned here is the one the tracker hands back to removedService.
        final Object o = bc.getService(sRef);
        if (o instanceof EventAdmin) {
            eventAdmin = (EventAdmin) o;
        }
        return o;
    }

    /**
     * Not implemented.
     */
    public void modifiedService(ServiceReference sRef, Object service) {
    }

    /**
     * Called when the EventAdmin service has been removed.
     */
    public void removedService(ServiceReference sRef, Object service) {
        eventAdmin = null;
        // Releases the reference taken by getService in addingService.
        bc.ungetService(sRef);
    }
}
