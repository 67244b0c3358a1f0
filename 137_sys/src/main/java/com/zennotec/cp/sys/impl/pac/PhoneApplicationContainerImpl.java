package com.zennotec.cp.sys.impl.pac;

import com.zennotec.cp.sys.linphone.CallListener;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.linphone.VoipService;
import com.zennotec.cp.sys.linphone.VoipStateListener;
import com.zennotec.cp.sys.pac.PhoneApplication;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.nativewm.NComponent;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the real phone application container. Applications are registered by requesting
 * a PhoneApplicationContext with a given application name (String). Phone application should
 * bind to a given VoipAccount. When the first phone application has registered, the voip
 * service is activated. When all applications have unregistered the service is deactivated
 * until a new application asks for registration, etc.
 *
 */
public class PhoneApplicationContainerImpl implements PhoneApplicationContainer, VoipStateListener, CallListener, TimerListener {

    /**
     * Backend the container drives; every state change here is echoed back through backendState,
     * which is what the wait loops in syncVoIPTrans rely on.
     */
    final VoipService voip;

    /**
     * Limits crash restarts; canLaunchVoip is checked before a restart, voipLaunched is recorded
     * before activating, and reset is called on every BK_STOPPED.
     */
    final VoipDog dog;
    /**
     * Milliseconds the crash handler waits before relaunching; the property is read in seconds, so
     * the default of 2 gives 2000.
     */
    private final long restartTimeout;
    /**
     * Set only while backendState waits before a crash restart, so avoidDogRestart can interrupt
     * that wait.
     */
    private Thread restartThread;

    private NComponent comp;
    private PPanel panel;
    /**
     * Maps each registered VoipAccount to its wrapper so password and authentication callbacks
     * reach the right application.
     */
    private final Map accounts;
    /**
     * Ordered for matching: entries with specific patterns sit in front of any-match entries, and
     * the first match wins in messageReceived and incomingCall.
     */
    private final List entries;
    /**
     * When true, syncVoIPTrans does nothing, so registering and unregistering never start or stop
     * the backend.
     */
    private final boolean previewMode;
	// initial echo limiter / echo canceler states applied when the backend becomes active
	private static boolean DESINACTIVE_EL = Boolean.valueOf(System.getProperty("des.inactive.el","false")).booleanValue();
	/**
	 * Applied on every BK_ACTIVE, including after a crash restart, so a setting an application
	 * made earlier is overwritten.
	 */
	private static boolean DESINACTIVE_EC = Boolean.valueOf(System.getProperty("des.inactive.ec","true")).booleanValue();
    /**
     * Backend states as tracked by the container.
     */
    private final int STOPPED = -2;
    /**
     * Negative values are the states with the backend down or going down, which is what the "state
     * > STOPPING" checks test.
     */
    private final int STOPPING = -1;
    private final int ACTIVATING = 0;
    private final int ACTIVE = 1;
    /**
     * Guarded by this object's monitor; synchronized methods that need a settled backend wait on
     * it, and backendState calls notifyAll after it sets a final state.
     */
    private int state;
    /**
     * Cleared only by destroy; after that, registration changes are ignored and the wait loops
     * stop waiting.
     */
    private boolean usable;
    /**
     * Set by activate and cleared by deactivate, destroy and a refused crash restart; only while
     * it is set do register and unregister bring the backend back up.
     */
    private boolean ready;

    /**
     * Creates the standard phone application container.
     */
    public PhoneApplicationContainerImpl(VoipService voip) {
        previewMode = Boolean.getBoolean("cp.preview");
        this.voip = voip;

        // Read in seconds and kept in milliseconds, e.g. 2 gives 2000.
        restartTimeout = Long.getLong("cp.linphone.restart.timeout", 2L).longValue() * 1000L;
        // The default of -1 second becomes -1000 ms.
        dog = new VoipDog(Long.getLong("cp.linphone.minrestartperiod", -1L).longValue() * 1000L);

        accounts = new Hashtable();
        entries = new ArrayList();
        usable = true;
        ready = false;
        state = STOPPED;

        voip.addStateListener(this);
        voip.addCallListener(this, 0);

        // One native component gives the backend a window handle; it is parked offscreen at
        // -100,-100 with a 64x48 size.
        comp = new NComponent();
        panel = new PPanel();
        panel.add(comp);
        comp.setBounds(-100, -100, 64, 48);
        panel.setBounds(-100, -100, 64, 48);
        Desktop desktop = Env.getShared().getCurrentDesktop();
        // Adding the panel to the drag layer and then removing it, with flag 15 set around the
        // steps, leaves it hidden, and leaves comp with a handle for setEmbedWindowId.
        if (desktop != null) {
	        (((AbstractWindow) desktop).getRootPane().getLayeredPane()).add(panel, PComponent.DRAG_LAYER);
	        ((AbstractWindow) desktop).getRootPane().setFlag(15, true);
	        (((AbstractWindow) desktop).getRootPane().getLayeredPane()).remove(panel);
	        ((AbstractWindow) desktop).getRootPane().setFlag(15, false);
	        panel.setVisible(false);
        }
        // If this fails the container is still created; only an error is logged.
        try {
            voip.setEmbedWindowId(comp.getHandle());
        }
        catch (Exception e) {
            Logger.error("Failed assigning window ID", e);
        }
    }

    /**
     * Linphone requires a singular window id - therefore a single NComponent is assigned for
     * the component.
     */
    public NComponent getSharedNComponent() {
        return comp;
    }

    /**
     * Every phone application should register to indicate that it is of interest for
     * a number of patterns. Applications with specific patterns are matched before
     * applications that match anything.
     *
     * @param persaps the phone application
     * @param appType the class name of the phone application - if this class name is used for
     * re-registration the old registration is removed.
     * @param matchStr the patterns matched for this application.
     * @return the context of the registered application.
     * @throws Exception on voip errors.
     */
    public synchronized PhoneApplicationContext registerPhoneApplication(String appType, PhoneApplication persaps, String[] matchStr) throws Exception {
        PhoneApplicationWrapper pac = new PhoneApplicationWrapper(persaps, this);
        if (Logger.isDebugOn()) {
            Logger.debug("CONTAINER registering: " + appType);
        }
        // Blocks until the backend is fully stopped, because accounts are added and removed only
        // while it is down.
        syncVoIPTrans(false); // make sure that the voip service is down - to accept new accounts.
        if (usable) {
            AppEntry entry = null;
            // Drops an earlier registration of the same appType, its account included, so
            // re-registering replaces it instead of adding a duplicate.
            for (int i = entries.size() - 1; entry == null && i >= 0; i--) {
                if (((AppEntry)entries.get(i)).appType.equals(appType)) {
                    entry = (AppEntry)entries.remove(i);
                    if (entry.phoneApp.account != null) {
                        accounts.remove(entry.phoneApp.account);
                        voip.removeAccount(entry.phoneApp.account);
                        if (Logger.isDebugOn()) {
                            Logger.debug("CONTAINER account removed on register.");
                        }
                    }
                }
            }
            // The wrapper is new, so this always builds a fresh entry.
            entry = pac.getEntry(appType, matchStr);
            VoipAccount account = persaps.getVoipAccount();
            if (account != null) {
                // The wrapper is mapped even if addAccount below fails, since a duplicate account
                // only logs.
                accounts.put(account, pac);
                try {
                    voip.addAccount(account);
                }
                catch (Exception e) {
                    Logger.error("CONTAINER: " + account.toString() + " already exists", e);
                }
            }
            if (entry.isAnyMatch) {
                entries.add(entry);
            }
            else {
                // entries with specific patterns go to the first position
                entries.add(0, entry);
            }
            if (Logger.isDebugOn()) {
                Logger.debug("CONTAINER Registered: " + appType);
            }
            // Restarts only when activate has run; before that, the backend stays down until
            // activate.
            if (ready == true) {
                syncVoIPTrans(true);
            }
        }
        return pac;
    }

    /**
     * Unregister unregisters based on the application Type.
     * When calling De-registration. First the VoIP service is stopped.
     * Thereafter the calls of the application are dropped and its voip account is removed.
     * Finally, if other applications remain registered, the voip service is started again.
     *
     * @param appName the type of the phone application to unregister.
     */
    public synchronized void unregister(String appName) {
        if (Logger.isDebugOn()) {
            Logger.debug("CONTAINER unregistering: " + appName);
        }

        // Unlike register, the loop below removes every entry with this name, not just the last
        // one.
        syncVoIPTrans(false);
        if (usable) {
            AppEntry entry = null;
            for (int i = entries.size() - 1; i >= 0; i--) {
                entry = (AppEntry)entries.get(i);
                if (entry.appType.equals(appName)) {
                    try {
                        // Calls are dropped before the account is removed; a failure here leaves
                        // the entry and its account in place.
                        entry.dropAllCalls();
                        if (Logger.isDebugOn()) {
                            Logger.debug("CONTAINR calls dropped.  ");
                        }
                        entries.remove(i);
                        VoipAccount account = entry.phoneApp.account;
                        if (account != null) {
                            accounts.remove(entry.phoneApp.account);
                            voip.removeAccount(entry.phoneApp.account);
                        }
                        if (Logger.isDebugOn()) {
                            Logger.debug("CONTAINER account removed on UNregister.");
                        }
                    }
                    catch (Exception e) {
                        Logger.error("CONTAINER " + appName + "unregustration failed. ", e);
                    }
                }
            }
            // If no application is left, the backend stays stopped until the next registration.
            if (ready == true && entries.size() > 0) {
                syncVoIPTrans(true);
            }
        }
    }

    /**
     * Sync VoIP state transactions of the VoIP service if needed.
     * @param active - indicating whether the service should be up or not.
     */
    private void syncVoIPTrans(boolean active) {
        if (Logger.isDebugOn()) {
            Logger.debug("Transitioning: " + active);
        }

        if (previewMode == false) {

            // A pending crash restart is interrupted and the state forced to STOPPED, so a new
            // transition is not blocked by the restart wait.
            avoidDogRestart();

            // the next state we are waiting for.
            int targetState;
            if (active == true) {
                targetState = ACTIVE;
            }
            else {
                targetState = STOPPED;
            }
            try {
                if (Logger.isDebugOn()) {
                    Logger.debug("STATE: " + state);
                }
                // First lets any transition in progress finish, so setActivate is never issued in
                // the middle of one.
                while (state == STOPPING || state == ACTIVATING) {
                    wait();
                }
                // Skipped when the backend is already in the target state, so repeated calls with
                // the same value are cheap.
                if (usable && state != targetState) {
                    voip.setActivate(active);
                    state = (active == true) ? ACTIVATING : STOPPING; // active next state
                }
                if (Logger.isDebugOn()) {
                    Logger.debug("Usable" + usable + " Current:" + state + "Waiting for: " + targetState);
                }
                // Only BK_STOPPED, BK_ACTIVE or a refused crash restart end this wait; destroy
                // clearing usable also ends it once the thread wakes.
                while (usable && state != targetState && (state == STOPPING || state == ACTIVATING)) { // on usable - backend will reach a defined state eventually ...
                    wait(); // runs forever if last transition is wrong ...
                }
                if (Logger.isDebugOn()) {
                    Logger.debug("Woke from waiting: " + state);
                }
            }
            catch (Exception e) {
                Logger.error("Transitioning " + active + " syncVoIPTrans error !!!", e);
            }
        }
    }

    /**
     * Activate - if there is any registered application start the service.
     */
    protected synchronized void activate() {
        ready = true;
        // With no registered application, this only records readiness; the first registration then
        // starts the backend.
        if (entries.size() > 0) {
            try {
                if (usable) {
                    voip.setActivate(true);
                    if (Logger.isDebugOn()) {
                        Logger.debug("CONTAINER activating ...");
                    }
                    state = ACTIVATING;
                }
            }
            catch (Exception e) {
                Logger.error("Error changing VoIP state: activate", e);
            }
        }
    }

    /**
     * Stop the linphone services if they are running. Set the state to STOPPING.
     * Expects a STOPPED back from the VoIP service.
     */
    protected synchronized void deactivate() {
        ready = false;
        avoidDogRestart();
        try {
            // Sends a stop only while the backend is activating or active, so an already stopping
            // or stopped backend is not stopped twice.
            if (state > STOPPING) {
                voip.setActivate(false);
                if (Logger.isDebugOn()) {
                    Logger.debug("CONTAINER deactivating ...");
                }

                state = STOPPING;
            }
        }
        catch (Exception e) {
            Logger.error("Error changing VoIP state: deactivate", e);
        }
    }

    /**
     * Destroy the activation services. - make optimally sure that linphone is stopped.
     */
    protected synchronized void destroy() {
        voip.removeCallListener(this, 0);
        usable = false;
        ready = false;
        if (comp != null) {
	        comp.dispose();
	        comp = null;
        }
        if (panel != null) {
	        panel.dispose();
	        panel = null;
        }
        avoidDogRestart();
        // Calls and accounts are cleaned up only while the backend is activating or active.
        if (state > STOPPING) {
            for(int i = 0; i < entries.size(); i++) {
                ((AppEntry)entries.get(i)).dropAllCalls();
            }
            for (Iterator i = accounts.keySet().iterator(); i.hasNext();) {
                try {
                    voip.removeAccount((VoipAccount)i.next());
                }
                catch (Exception e) {
                    Logger.error("CONTAINER failed removing account", e);
                }
            }
            try {
                if (Logger.isDebugOn()) {
                    Logger.debug("CONTAINER destroying ...");
                }
                voip.setActivate(false);
                state = STOPPING;
            }
            catch (Exception e) {
                Logger.error("Error changing VoIP state: destroy", e);
            }
        }
    }

    /**
     * Sends a text message through the voip service.
     * @param uri the destination
     * @param msg the text of the message
     * @throws Exception on voip errors
     */
    protected void sendMessage(String uri, String msg) throws Exception {
        voip.sendMessage(uri, msg);
    }

    /**
     * Ignored unless the backend is ACTIVE; in that case nothing is sent.
     */
    protected synchronized void setEchoLimiterState(boolean state) throws Exception {
        if (this.state == ACTIVE) {
            voip.setEchoLimiterState(state);
        }
    }

    protected synchronized void setEchoCancelerState(boolean state) throws Exception {
        if (this.state == ACTIVE) {
            voip.setEchoCancelerState(state);
        }
    }

    protected synchronized void setVWindowVisible(boolean visible) throws Exception {
        if (this.state == ACTIVE) {
            voip.setVWindowVisible(visible);
        }
    }

    /**
     * This method dials the client interactively.
     * The back-end has to be in the ACTIVE state, otherwise an exception is thrown.
     * If the application of the entry has already a call then new call attempts can not be
     * accepted and an exception is thrown.
     * If the call should go out, existing calls are automatically dropped.
     * @param entry that initiates the call
     * @param uri - the destination URI.
     * @param csl - the associated call state listener - may be null.
     * @return the call, or null if the backend did not create one.
     * @throws Exception on backend error.
     */
    protected synchronized PhoneCall initiateCall(AppEntry entry, String uri, CallStateListener csl) throws Exception {
        for (int i = 0; i < entries.size(); i++) {
            AppEntry en = (AppEntry) entries.get(i);
            // Refuses if any entry of the same appType already has a call, incoming or outgoing.
            if (en.appType.equals(entry.appType) && en.calls.size() > 0) {
                throw new Exception("Cannot dial. This application has already an incoming call: " + entry.appType);
            }
        }
        PhoneCall result = null;
        if (state == ACTIVE) {
            // Every application's calls are dropped, not just the caller's.
            for (int i = 0; i < entries.size(); i++) {
                ((AppEntry)entries.get(i)).dropAllCalls();
            }
            result = entry.initiatingCall(uri, csl);
            VoipCall voipCall = null;
            try {
                long time = System.currentTimeMillis();
                voipCall = voip.call(entry.phoneApp.account, uri, result);
                if (Logger.isDebugOn()) {
                    Logger.debug("Dialing took " + (System.currentTimeMillis() - time) + " ms ");
                }
            }
            finally {
                if (voipCall != null) {
                    result.assignCall(voipCall);
                }
                else {
                    entry.terminatedCall(result);
                    result = null;
                }
            }
        }
        else {
            throw new Exception("Linphone not ready ... ");
        }
        return result;
    }

    //
    //
    // Client network implementation and event distribution.
    //
    //
    /**
     * Called when the password is requested.
     * The phone application registered for this account is asked.
     * @param account - the account for which the password is requested.
     * @return the password associated with this account.
     */
    public String passwordRequested(VoipAccount account) {
        if (Logger.isDebugOn()) {
            Logger.debug("CONTAINER requested password.");
        }
        // Unknown accounts yield null.
        String result = null;
        PhoneApplicationWrapper phoneApp = (PhoneApplicationWrapper)accounts.get(account);
        result = (phoneApp != null) ? phoneApp.passwordRequested(account) : null;
        return result;
    }

    /**
     * The next method is called when the account is authenticated with a given phone app.
     * The method dispatches to the phone app that matches the account - such that the
     * application can get a signal that is could connect.
     *
     * @param account
     */
    public void accountAuthenticated(VoipAccount account) {
       if (Logger.isDebugOn()) {
           Logger.debug("CONTAINER account authenticated. ");
       }
       PhoneApplicationWrapper phoneApp = (PhoneApplicationWrapper)accounts.get(account);
       if (phoneApp != null) {
            phoneApp.accountAuthenticated(account);
        }
    }

    /**
     * Dispatches a failed authentication to the phone app that matches the account.
     */
    public void authenticationFailed(VoipAccount account) {
        if (Logger.isDebugOn()) {
            Logger.debug("CONTAINER failed account authentication. ");
        }
        PhoneApplicationWrapper phoneApp = (PhoneApplicationWrapper)accounts.get(account);
        if (phoneApp != null) {
            phoneApp.authenticationFailed(account);
        }
    }
    /**
     *
     * Tracks the backend state. When the backend crashes, all calls are released and the
     * applications are notified; the backend is then restarted as long as the dog allows it.
     *
     */
    public synchronized void backendState(final int backState) {
        switch(backState) {
        case 1: // BK_STARTING
            if (Logger.isDebugOn()) {
                Logger.debug("BK_STARTING");
            }
            state = ACTIVATING;
            break;
        // No state change here: STOPPING is set by the container when it asks the backend to stop.
        case 2: // BK_STOPPING
            if (Logger.isDebugOn()) {
                Logger.debug("BK_STOPPING");
            }
            break;
        case 4: // BK_STOPPED
            Timer timer = Activator.getTimer();
            if (timer != null)
            {
                // The periodic memory check runs only while the backend is active.
                timer.removeListener(this, LP_RSS_CHECK_EVENT);
            }
            state = STOPPED;
            dog.reset();
            if (Logger.isDebugOn()) {
                Logger.debug("BK_STOPPED");
                Logger.debug("CONTAINER is inactive");
            }
            notifyAll();
            // After destroy, this last stop notice releases the listener and native UI.
            if (usable == false) {
                voip.removeStateListener(this);
            	if (comp != null) {
            		comp.dispose();
            		comp = null;
            	}
            	if (panel != null) {
            		panel.dispose();
            		panel = null;
            	}
            }
            break;
        case 5: // BK_ACTIVE
            timer = Activator.getTimer();
            if (timer != null)
            {
                timer.addNotifyListener(this, 1, 1, LP_RSS_CHECK_TIME, LP_RSS_CHECK_EVENT);
            }
            if (Logger.isDebugOn()) {
                Logger.debug("BK_ACTIVE");
            }
            state = ACTIVE;

	        try {
	        	voip.setEchoCancelerState(DESINACTIVE_EC);
	        	voip.setEchoLimiterState(DESINACTIVE_EL);
			}
			catch(Exception exc) {
				Logger.error("Failed limiter/canceler state initial update !", exc);
			}

            if (Logger.isDebugOn()) {
                Logger.debug("CONTAINER is active");
            }
            notifyAll();
            break;
        // Calls are released without being dropped, and every application is told its account
        // failed, so none keeps using the crashed backend.
        case 255: // BK_CRASHED
            timer = Activator.getTimer();
            if (timer != null)
            {
                timer.removeListener(this, LP_RSS_CHECK_EVENT);
            }
            if (Logger.isDebugOn()) {
                Logger.debug("BK_CRASH");
            }
            // inform all listeners to avoid further interaction.
            for (int i = 0; i < entries.size(); i++) {
                AppEntry entry = (AppEntry)entries.get(i);
                entry.releaseAllCalls();
                entry.phoneApp.authenticationFailed(entry.phoneApp.account);
            }
            if (state == STOPPING) {
                Logger.error("Linphone CRASHED on stopping !");
                // A crash during a stop is handled as a normal stop, which wakes callers waiting
                // for STOPPED.
                backendState(4);
            }
            else if (dog.canLaunchVoip()) {
                try {
                    // ACTIVATING keeps syncVoIPTrans callers waiting through the restart delay.
                    state = ACTIVATING;
                    restartThread = Thread.currentThread();
                    try {
                        // Releases the monitor while it waits, so other calls can proceed;
                        // avoidDogRestart can cut the wait short by interrupting it.
                        wait(restartTimeout);
                    }
                    finally {
                        restartThread = null;
                    }
                    // Activated from a separate thread so the listener thread is not blocked while
                    // the backend starts.
                    new Thread() {
                        public void run() {
                            try {
                                dog.voipLaunched();
                                voip.setActivate(true);
                            }
                            catch (Exception e){
                                Logger.error("Error activating voip", e);
                            }
                        }
                    }.start();
                }
                catch (InterruptedException e) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("Dog restarting interrupted !");
                    }
                }
                catch (Exception e) {
                    Logger.error("Failed relaunching Voip", e);
                }
            }
            else {
                Logger.error("Linphone terminated abnormally. Aborting restart - too many attempts so far.");
                ready = false;
                state = STOPPED;
                notifyAll();
            }
        default:
            break;
        }
    }

    /**
     * Delivers messages received from the back-end. The incoming messages
     * are matched to find the application that can handle it.
     * If the application treats it as an incoming call message, all calls
     * are dropped first.
     * @param from - the from identifier.
     * @param message - the received message.
     */
    public void messageReceived(final String from, final String message) {
        if (Logger.isDebugOn()) {
            Logger.debug("VoIP " + from + ":" + message);
        }
        PhoneApplicationWrapper notify = null;
        // The state is read before taking the monitor, so a change made meanwhile is not seen
        // here.
        if (state == ACTIVE) {
            synchronized (this) {
                for(int i = 0; i < entries.size(); i++) {
                    AppEntry entry = (AppEntry)entries.get(i);
                    if (entry.isMatching(from)) {
                        if (entry.phoneApp.isIncomingCallMessage(from, message)) {
                            // When the message is an incoming call notice, existing calls are
                            // dropped before the application is notified.
                            dropAllCalls();
                        }
                        notify = entry.phoneApp;
                        break;
                    }
                }
            }
        }
        // The application is notified outside the monitor, so it can call back into the container.
        if (notify != null) {
            notify.messageReceived(from, message);
        }
    }

    /**
     * Identify if the incoming call should be handled for any application.
     * If so then drop all ongoing calls.
     * If no application identified, then false is returned.
     * @param call the incoming call.
     * @see CallListener
     */
    public boolean incomingCall(final VoipCall call) {
        if (Logger.isDebugOn()) {
            Logger.debug("CONTAINER Incoming Call" + call.getCallerId());
        }
        boolean callTaken = false;
        PhoneCall phoneCall = null;
        AppEntry entry = null;
        if (state == ACTIVE) {
            synchronized (this) {
                String callId = call.getCallerId();
                int i = 0;
                for(; i < entries.size(); i++) {
                    entry = (AppEntry)entries.get(i);
                    if (entry.isMatching(callId)) {
                        if (entry.phoneApp.handleIncomingCall(callId)) {
                            // This can sleep one second with the monitor held, blocking other
                            // container calls.
                            dropAllCalls();
                            phoneCall = entry.initiatingCall(call.getCallerId(), null);
                            phoneCall.assignCall(call);
                            callTaken = true;
                            break;
                        }
                    }
                }
            }
        }
        // Notified outside the monitor; entry is set here because the loop breaks on the match.
        if (callTaken) {
            entry.phoneApp.incomingCall(phoneCall);
        }
        return callTaken;
    }

    /**
     * Run all applications in a loop to drop all calls.
     */
    private void dropAllCalls() {
        // Sleeps one second only if something was actually dropped, which gives the backend time
        // to end the calls.
        boolean anyDropped = false;
        for(int i = 0; i < entries.size(); i++) {
            AppEntry entry = (AppEntry)entries.get(i);
            if (entry.dropAllCalls()) {
                anyDropped = true;
            }
        }
        if (anyDropped) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Must be called holding the monitor; it interrupts the waiting restart thread and marks the
     * backend STOPPED.
     */
    private void avoidDogRestart() {
        if (restartThread != null) {
            restartThread.interrupt();
            state = STOPPED;
        }
    }

    // ////////////////////////////////////////
    // Supporting calls.
    // ////////////////////////////////////////
    int getNumOfCalls() {
        int numCalls = 0;
        for(int i = 0; i < entries.size(); i++) {
            AppEntry entry = (AppEntry)entries.get(i);
            numCalls += entry.calls.size();
        }
        return numCalls;
    }

    // ////////////////////////////////////////
    // Supporting linphone RSS checking.
    // ////////////////////////////////////////

    private long lastRSSCheck = -1;

	private static final int LP_RSS_CHECK_EVENT = 1234;

	/**
	 * Seconds in the property, milliseconds here; the default 3600 gives 3600000.
	 */
	private static int LP_RSS_CHECK_TIME = Integer.getInteger("cp.linphone.rss.timeout", 3600).intValue() * 1000;

    /**
     * Compared with the number parsed from the script output, in the same unit.
     */
    private static int MAX_LP_RSS = Integer.getInteger("cp.linphone.maxRSS", 20000);

    private static final String LP_KILL_CMD[] = { "killall", "-9", "linphonec" };

    private static final String LP_RSS_CMD[] = { System.getProperty("cp.linphone.rss.script", "/static/bje/bin/net/lprss.sh") };

    void checkLinphoneRSS()
    {
            // Runs only in the last five seconds of a period or later; with lastRSSCheck at -1 the
            // first timer call always checks.
            long diff = (Time.getTick() - lastRSSCheck);
            if ((LP_RSS_CHECK_TIME - diff) > 5000)
                return;

            int numCalls = getNumOfCalls();
            // Skipped while calls are up, so a kill never cuts a call; lastRSSCheck is not
            // updated, so the next tick tries again.
            if (numCalls > 0) {
                return;
            }

            lastRSSCheck = Time.getTick();

            Logger.info("Reading linphone RSS.");

            BufferedReader in = null;
            int rss = -1;
            try
            {
                MonitoredProcess process = new MonitoredProcess(LP_RSS_CMD, 1000, true, null);
                in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line =  in.readLine();
                if (line != null)
                {
                    try
                    {
                        // Drops the first 7 and the last 2 characters of the line before parsing;
                        // a shorter or differently shaped line only logs an error and leaves rss
                        // at -1.
                        String rssS = line.substring(7, line.length() - 2).trim();
                        rss = Integer.parseInt(rssS);
                        Logger.info("RSS of linphone is: " + rss);
                    }
                    catch (Exception e)
                    {
                        Logger.error("Error while reading linphone RSS. Line is: " + line, e);
                    }
                }
                process.destroy();
            }
            catch(Exception e)
            {
                Logger.error("Error while reading linphone RSS.", e);

            }
            // rss stays -1 when reading fails, so a failed read never triggers a kill.
            if (rss > MAX_LP_RSS)
            {
                Logger.info("Killing linphone because of high RSS.");
                try
                {
                    // Kills the backend process by name; the crash handler is then expected to
                    // restart it if the dog allows.
                    new MonitoredProcess(LP_KILL_CMD, 1000, false, null);
                }
                catch (Throwable e)
                {
                    Logger.error("Error while killing linphone.", e);
                }
            }
    }


	/*****************************************************************************************
	* 'timer' is called on timer event
	* @param ev event ID
	*****************************************************************************************/
	public void timer(int ev) {
        checkLinphoneRSS();
	}




}
