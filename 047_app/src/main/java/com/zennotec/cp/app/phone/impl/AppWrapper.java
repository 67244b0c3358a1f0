/*
 * Connects a VoIP phone application to the phone container, the GUI, the sound and mixer services
 * and a custom database for call history. Configuration loading in configurationInitted builds the
 * SIP account and contact list, and it re-registers with the container only when a SIP setting
 * changed. Call events (incomingCall, callAborted, connectionError) and user actions (dial,
 * answerIncomingCall, hangup) update the last incoming and outgoing call fields, the ringing state
 * and the history. The history is rewritten to the database on each change. Registration results
 * arrive later through accountAuthenticated or authenticationFailed, which share one flag that
 * limits repeated error dialogs.
 */
package com.zennotec.cp.app.phone.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.app.gui.additional.MicrophoneControl;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.pac.PhoneApplication;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.gfx.Point;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class AppWrapper extends ApplicationWrapper implements PhoneApplication, MicrophoneControl.VolumeActions {
	
	/**
	 * Lower and upper bounds of the mixer PCM range, read from system properties. setPlaybackLevel
	 * maps the 0..100 playback level onto this range only when the lower bound is below the upper
	 * one.
	 */
	private final static int CALL_PCM_MIN     = Integer.getInteger("cp.linphone.PCM.min", 0).intValue();
    private final static int CALL_PCM_MAX     = Integer.getInteger("cp.linphone.PCM.max", 70).intValue();
    
    /**
     * Read once per instance from a system property, with a default of 10000.
     */
    private final int RESTART_TIMEOUT = Integer.getInteger("bje.cp.phone.restart", 10000).intValue();
    protected final static int REGISTRATION_ERROR_DIALOG = 0;

    private Activator activator;

    private AppGUI appGUI;
    /**
     * Flat list of alternating entries: the contact name at index 2*i and its number at 2*i+1. It
     * stays null until configurationInitted runs, and the lookup methods rely on it being set.
     */
    private Vector contacts;
    /**
     * Ordered oldest first. addInHistory trims it from index 0 to keep at most maxHistoryCount
     * entries, and saveHistoryDB mirrors it to the custom database.
     */
    private Vector historyCalls;
    private String emergencyNumber = "";
    /**
     * Read from REDIAL_COUNT and clamped to 0..30. It holds 0 until configurationInitted runs, so
     * any call added before that drops the oldest entry.
     */
    private byte maxHistoryCount;

    /**
     * Ring duration in milliseconds that is passed to SoundManager.play, which is 60 seconds.
     */
    private static final int RING_PLAY_TIME = 60 * 1000;
    private static final String CUSTOM_DB = "bje_phone";
    private String ringTone;
    private byte ringVolume = (byte)50;
    private int lastVolume = 50;
    /**
     * Stored on the scale produced by normalizeMicrophoneLevel, which is the GUI level divided by
     * ten. getMicrophoneLevel multiplies it back.
     */
    private int lastMicLevel = 10;

    private String sipID = null;
    private SIPAccount account = null;
    private String sipRegistry = null;
    private String sipPassword = null;
    private String sipDomain = null;
    private int sipExpires = 3600;
    private CallListenerImpl outgoingCallListener;
    private CallListenerImpl incomingCallListener;
    private DialListenerImpl dialListenerImpl;
    private Thread testThread;
    /**
     * The ringing or answered incoming call. It is cleared before terminate so that a failed
     * terminate still leaves no pending call.
     */
    private VoipCall lastIncomingCall;
    private VoipCall lastOutgoingCall;
    private String lastDialedNumber = "";
    /**
     * The last value sent on data point 0. sendDPIncoming uses it to suppress repeated false
     * values.
     */
    private boolean lastDP0Value;

    boolean isUserAction;
    private boolean accountRegistered;

    private boolean settingsRegistered = false;
    private ServiceRegistration registration;
    
    private PhoneApplicationContainer phoneCont;
    private final String appType;
    private PhoneApplicationContext phoneCtxt;
    private long lastDeactivationTime;
    /**
     * Shared by timer and authenticationFailed. When it is set, they skip the not-registered
     * dialog. It is cleared by a successful authentication or by a changed SIP account.
     */
    private boolean skipNextErrorDialog;
    /**
     * Set by activate and consumed by the next isPinnedOnTop call, so only the first query after
     * activation reads ACTIVATE_PIN_ON_TOP.
     */
    private boolean pinOnTopActivate;
    
    /**
     * Registered as a settings service in configurationInitted. It exposes the ring volume slider
     * and points back to this wrapper as the configurable owner.
     */
    private class PhoneSettingsProvider implements SystemSettingsProvider {
    	public static final String RING_VOL     = "RING_VOLUME";
        private AppWrapper wrapper;
        private PhoneSettingsProvider(final AppWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public DefaultCPConfigurable getCPConfigurable() {
            return wrapper;
        }

        /**
         * Ring volume slider.
         */
        public SystemProperty[] getProperties() {

            // A single slider with a default byte value of 50, a range of 0..100 and a step of 1.
            // Its config key RING_VOL is the key configurationInitted reads into ringVolume.
            SystemProperty[] sr = new SystemProperty[1];
            sr[0] = new SystemProperty(new Byte((byte)50));

            sr[0].setDisplayName(getLocalizedProperty(RING_VOL));
            sr[0].setLocation(Point.getPoint(0, 54));
            sr[0].setEditorType(128);
            sr[0].setJavaType(1);
            sr[0].setMin(new Integer(0));
            sr[0].setMax(new Integer(100));
            sr[0].setStep(new Integer(1));
            sr[0].setConfigKey("RING_VOL");
            sr[0].setConfigPath(null);
            return sr;
        }

        public String getCategoryName() {
            return getLocalizedProperty("TITLE");
        }
    }

    /**
     * The factory must be an Activator, or the cast below throws ClassCastException. The history
     * is loaded from the database here, but contacts and SIP settings stay unset until
     * configurationInitted.
     */
    public AppWrapper(PhoneApplicationContainer cont, String applicationType, int instanceId, ApplicationFactory factory) {
        super(applicationType, instanceId, factory);

        appType = applicationType;
        phoneCont = cont;

        this.activator = (Activator)factory;
        // inform base wrapper to register to SoundManager.
        registerSoundHandler();

        // The boolean marks the listener as the outgoing one (true) or the incoming one (false).
        // Each VoipCall gets the matching listener through setCallStateListener.
        outgoingCallListener = new CallListenerImpl(true, this, activator);
        incomingCallListener = new CallListenerImpl(false, this, activator);
        dialListenerImpl = new DialListenerImpl(this, activator);

        historyCalls = new Vector();
        loadHistoryDB();
    }

    /**
     * Replaces the container and re-registers with it. The lock is shared with initVOIP and
     * disposeVOIP, so a registration cannot overlap another.
     */
    public void setContainer(PhoneApplicationContainer cont){
        phoneCont = cont;
        if(Logger.isDebugOn())
            Logger.debug("Phone was assigned CONTAINER " + cont);

        synchronized (this) {
            if (appGUI != null) {
                appGUI.showOverviewPage();
            }

            initVOIP();
        }
    }

    /**
     * True once registerPhoneApplication has returned a context. Registration with the SIP server
     * is reported separately through isAccountRegistered.
     */
    public boolean isReady(){
        return phoneCtxt != null;
    }

    /**
     * Pushes the current registration state, contacts and history into a newly attached GUI. If a
     * call was already ringing, its panel is shown with panel code 1.
     */
    public void setGUI(AppGUI appGUI) {
        this.appGUI = appGUI;
        if (appGUI != null) {
            appGUI.sipRegistered(isAccountRegistered(), false);
            appGUI.setContacts(contacts);
            appGUI.setHistory(historyCalls);

            if (lastIncomingCall != null) {
                String peerNumber = parseNumber(lastIncomingCall);
                String displayName = localizeCallNumber(peerNumber);
                appGUI.showCallPanel(1, displayName);
            }
        }
    }
    public AppGUI getGUI() {
        return appGUI;
    }
   
    /**
     * The thread name is extended while this runs and restored at the end, so log lines can be
     * traced to configuration loading.
     */
    public void configurationInitted() {
        super.configurationInitted();
        Thread th = Thread.currentThread();
        String oldName = th.getName();
        th.setName(oldName + ", app.configInit()");
        Logger.debug("init configurations with changePath:" + getConfigChangePath()); 

        maxHistoryCount = getByte("REDIAL_COUNT", 0, 30, (byte)30);
        emergencyNumber = getString("EMERGENCY_NO", "112");

        ringTone = getString("RINGTONE","04_phone_master_stereo.wav");
        ringVolume =  getByte("RING_VOL"  ,0,100, (byte)50);
        // Passing false for fromGUI stores the level without writing to the mixer. Passing false
        // for saveConfig avoids writing the value back to the configuration it came from.
        setPlaybackLevel(getInt("DEFAULT_VOL"  ,0,100,50), false,false);

        // Snapshot of the previous SIP settings. On the first run they are all null, so the equals
        // check below fails and the stack is started.
        String oldRegistry = sipRegistry;
        String oldID = sipID;
        String oldPassword = sipPassword;
        String oldDomain = sipDomain;
        int oldExpires = sipExpires;

        sipRegistry = getString("SIP_REGISTRY", "");
        sipID       = getString("SIP_ID", "");
        sipPassword = getString("SIP_PASSWORD", "");
        // When SIP_DOMAIN is absent, the registry host is used as the domain.
        sipDomain   = getString("SIP_DOMAIN", sipRegistry);
        sipExpires  = getInt("SIP_EXPIRATION_TIMEOUT", 30, 86400, 3600);

        Logger.debug("VoIP account " + sipID + "@" + sipRegistry);

        // Contacts are read from CONTACT1 upward and stop at the first missing node. For example,
        // with CONTACT1, CONTACT2 and CONTACT4 present, CONTACT4 is never read.
        contacts = new Vector();
        for (int i = 1; i <= 100; i++) {
            ConfigNode contactNode = root.getChild("CONTACT" + i);
            if (contactNode == null) {
                break;
            }
            String number = (String)contactNode.getProperty("NUMBER");

            String name = getLocalizedConfigProperty("CONTACT" + i +".CONTACT", "<Text>");

            // An entry without a number is logged and skipped as a whole, which keeps the name and
            // number pairs aligned in the flat list.
            if (number == null) {
                String message = "configuration problem, missing number for contact " + name;
                Logger.error(message, new RuntimeException(message));
            }
            else {
                if (name == null) {
                    name = "";
                }
                contacts.add(name);
                contacts.add(number);
            }
        }

        if (appGUI != null) {
            appGUI.setContacts(contacts);
        }

        if (sipRegistry.equals(oldRegistry) && sipID.equals(oldID) && sipPassword.equals(oldPassword) && sipDomain.equals(oldDomain) && sipExpires == oldExpires) {
            Logger.debug("VoIP configuration not changed. Do not restart");
        }
        else {
            // Builds the registrar and identity URIs from the settings. For example, registry
            // "host" and id "100" give "sip:host" and "sip:100@host".
            account = new SIPAccount("sip:" + sipRegistry, "sip:" + sipID + "@" + sipRegistry, null, sipPassword, sipID, sipDomain, sipExpires);
            // Cleared so that the first registration failure of the new account shows a dialog
            // again.
            skipNextErrorDialog = false;
            synchronized (this) {
                if (appGUI != null) {
                    appGUI.showOverviewPage();
                }
                initVOIP();
            }
        }

        // The settings provider is registered only once per lifetime. dispose unregisters it and
        // clears the flag, so a later configuration registers it again.
        if (!settingsRegistered) {
        	Activator activator = (Activator)this.activator;
            registration = activator.bc.registerService(
            			(settingsProviderClass == null ? (settingsProviderClass = classForName("com.zennotec.cp.app.appmodel.SettingsProvider")) : settingsProviderClass).getName()
                        , new PhoneSettingsProvider(this)
                        , null);
            settingsRegistered = true;
        }

        th.setName(oldName);
    }

    /**
     * Normalises a dialed or received number for comparison and dialing. "sip:" URIs pass
     * unchanged, a leading "+" becomes "00", and separators are stripped. For example, "+49 (30)
     * 123-45.6" becomes "004930123456".
     */
    private String convertNumber(String number) {
        if (number == null) {
            return number;
        }

        if (number.startsWith("sip:")) {
            return number;
        }

        if (number.startsWith("+")) {
            number = "00" + number.substring(1);
        }

        int count = number.length();
        StringBuffer buffer = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            char c = number.charAt(i);
            if (allowedNumberChar(c)) {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

    /**
     * Only the five separator characters are rejected. Digits, letters, '*' and '#' are kept,
     * which preserves the star and hash form that isIPNumber parses.
     */
    private boolean allowedNumberChar(char c) {
        switch (c) {
        case '(' :
        case ')' :
        case ' ' :
        case '.' :
        case '-' :
            return false;
        default :
            return true;
        }
    }

    public String getLastDialedNumber() {
        return lastDialedNumber;
    }

    /**
     * Find a name in the list of contacts for a given phone number.
     * Phone matches if the last seven digits are identical.
     */
    public String findNameInContactList(String callingNumber) {
        // The contact count is taken before the null check, so contacts must already be built.
        // Contacts are scanned in list order, and the first match wins.
        final int size = contacts.size()/2;

        if (callingNumber == null) {
            return null;
        }
        callingNumber = convertNumber(callingNumber);
        final int compareLastDigits = 7;
        for (int i = 0; i < size; i++) {
            String contactName = (String)contacts.elementAt(i*2);
            String contactNumber = (String)contacts.elementAt(i*2+1);

            // A contact number of "030 1234567" becomes "0301234567", and its last seven digits
            // "1234567" match a caller "+49301234567" that converts to "0049301234567". Numbers
            // shorter than seven characters are compared whole.
            contactNumber = convertNumber(contactNumber);

            int numberLength = contactNumber.length();
            int numberBegin = numberLength - compareLastDigits;
            if (numberBegin < 0) {
                numberBegin = 0;
            }
            final String contactLastDigits = contactNumber.substring(numberBegin, numberLength );
            if (callingNumber.endsWith(contactLastDigits)){
                return contactName;
            }
        }

        return null;
    }
    
    /**
     * Matches the raw stored number exactly, without convertNumber. The result is the pair index,
     * not the index in the vector, or -1 when nothing matches.
     */
    public int findContactIndex(String callingNumber) {
        final int size = contacts.size()/2;

        for (int i = 0; i < size; i++) {
        	String number = (String)contacts.elementAt(i*2+1);
            if (callingNumber.equals(number)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Snapshots data points 0 to 7 under DATA_POINTS and omits any point whose raw value is null.
     */
    public StateNode getState() {
        final StateNode stateRoot = new StateNode();
        stateRoot.setName(getType());
        final StateNode dp = new StateNode();
        stateRoot.addChild(dp);
        dp.setName("DATA_POINTS");
        for (int i = 0; i < 8; i++) {
            final byte[] dpValue = getDataPointRawValue(i);
            if (dpValue != null) {
                dp.setProperty("@DS_VALUE" + i, dpValue);
            }
        }
        return stateRoot;
    }

    /**
     * Answer an incoming call if accept is set to true or terminate call if false.
     * If the call has been accepted, switch to the call panel.
     * @param accept
     */
    public void answerIncomingCall(boolean accept) {
        // The history entry is written before the answer attempt, so status 2 or 3 is recorded
        // even if the answer fails.
        String peerNumber = parseNumber(lastIncomingCall);
        String displayName = localizeCallNumber(peerNumber);
        addInHistory(peerNumber, displayName, accept ? 2 : 3);

        stopRinging();

        if (accept) {
            Logger.debug("accept incomingCall");
            try {
                lastIncomingCall.answer();
                final String name = displayName;
                appGUI.showCallPanel(2, name);
            } catch (Throwable t) {
                Logger.error("Cannot answer the incoming call", t);
                String message = getLocalizedProperty("ERROR_INCOMING_ANSWER");
                activator.showErrorDialog(message, null);

                appGUI.showOverviewPage();
            }
        }
        else {
            Logger.debug("reject incomingCall");
            // The reference is cleared before terminate, so a later hangup does not try the same
            // call again.
            final VoipCall callToTerminate = lastIncomingCall;
            lastIncomingCall = null;
            try {
                callToTerminate.terminate();
            } catch (Exception t) {
                Logger.error("Cannot reject the incoming call", t);
                String message = getLocalizedProperty("ERROR_INCOMING_REJECT");
                activator.showErrorDialog(message, null);
            }
        }
    }

    /**
     * Appends a timestamped entry and drops the single oldest entry once the list exceeds
     * maxHistoryCount. With a limit of 30, the 31st call removes index 0 and triggers a full GUI
     * refresh, while other adds use the incremental GUI update.
     */
    private void addInHistory(String peerNumber, String displayName, int callStatus) {
        Logger.debug("add in wrapper history " + peerNumber + " - " + displayName + ", callStatus: " + callStatus);
        long time = System.currentTimeMillis();
        final HistoryCall element = new HistoryCall(peerNumber, displayName, time, callStatus);
        historyCalls.addElement(element);
        boolean removeOldCalls = historyCalls.size() > maxHistoryCount;
        if (removeOldCalls) {
            historyCalls.removeElementAt(0);
        }

        saveHistoryDB(element, historyCalls, removeOldCalls);

        if (appGUI != null) {
            if (removeOldCalls) {
                appGUI.setHistory(historyCalls); //full update
            }
            else {
                appGUI.addInHistory(element); //optimized add in history
            }
        }
    }

    /**
     * Rewrites the whole list: Size, then Call_0 to Call_{n-1}. Keys above the new size are left
     * in the database, and loadHistoryDB ignores them because it reads only Size entries.
     */
    private void saveHistoryDB(HistoryCall newCall, Vector allCalls, boolean removeOldCalls) {
        try {
            DBManager dbManager = (DBManager)getService(dbManagerClass == null ? (dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass);
            DB customDB = dbManager.getCustomDB(CUSTOM_DB);
            int count = allCalls.size();
            customDB.setValue(new String[]{"History", "Size"}, count);
            for (int i = 0; i < count; i++) {
                HistoryCall item = (HistoryCall)allCalls.elementAt(i);
                customDB.setValue(new String[]{"History", "Call_" + i}, item, (byte)20);
            }
            dbManager.ungetCustomDB(customDB);
        }
        catch (Exception ex) {
            Logger.error("Cannot save Phone history DB!!!", ex);
        }
    }

    /**
     * Removes by position in historyCalls and persists the result. The GUI is not refreshed here.
     */
    public void deleteHistoryCall(int selectedRow) {
        historyCalls.removeElementAt(selectedRow);

        saveHistoryDB(null, historyCalls, true);
    }

    /**
     * Reads Size and then each Call_i into a fresh HistoryCall. On an exception the error is
     * logged, and the list keeps whatever was read before the failure.
     */
    private void loadHistoryDB() {
        try {
            historyCalls.clear();

            DBManager dbManager = (DBManager)getService(dbManagerClass == null ? (dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass);
            DB customDB = dbManager.getCustomDB(CUSTOM_DB);
            if (customDB.isPresent(new String[]{"History", "Size"})) {
                int count = customDB.getIntValue(new String[]{"History", "Size"});

                for (int i = 0; i < count; i++) {
                    HistoryCall item = new HistoryCall();
                    customDB.getValue(new String[]{"History", "Call_" + i}, item);
                    historyCalls.addElement(item);
                }
            }
            dbManager.ungetCustomDB(customDB);
        }
        catch (Exception ex) {
            Logger.error("Cannot load Phone history DB!!!", ex);
        }
    }

    /**
     * Deletes the whole History subtree from the custom database after the base class cleanup. The
     * in-memory list is left as it is.
     */
    public void deleteDB() {
        super.deleteDB();

        try {
            DBManager dbManager = (DBManager)getService(dbManagerClass == null ? (dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass);
            DB historyDB = dbManager.getCustomDB(CUSTOM_DB);

            historyDB.delete(new String[]{"History"});

            dbManager.ungetCustomDB(historyDB);
        }
        catch (Exception ex) {
            Logger.error("Cannot delete Phone history DB!!!", ex);
        }
    }

    /**
     * Stops ringing and terminates both tracked calls. A failure on one call shows its own error
     * dialog and does not prevent handling the other.
     */
    public synchronized void hangup() {
        stopRinging();

        if (lastOutgoingCall != null) {
            Logger.debug("hangup outgoing call");
            try {
                lastOutgoingCall.terminate();
                lastOutgoingCall = null;
            }
            catch (Exception t) {
                Logger.error("Cannot hangup an outgoing call", t);
                String message = getLocalizedProperty("ERROR_OUTGOING_HANGUP");
                activator.showErrorDialog(message, null);
            }
        }
        if (lastIncomingCall != null) {
            final VoipCall callToTerminate = lastIncomingCall;
            lastIncomingCall = null;
            try {
                callToTerminate.terminate();
            }
            catch (Exception t) {
                Logger.error("Cannot hangup an incoming call", t);
                String message = getLocalizedProperty("ERROR_INCOMING_HANGUP");
                activator.showErrorDialog(message, null);
            }
        }

    }

    /**
     * Stops the ring tone on sound channel 3 and reports data point 0 as false. sendDPIncoming
     * drops a repeated false.
     */
    void stopRinging() {

        SoundManager.stopCurrent(3, ringTone);
        sendDPIncoming(false);
    }

    private String parseNumber(VoipCall call) {
        String peer = call.getCallerId();
        String SIP_PREFIX = "<sip:";
        String SIP_SUFFIX = ">";
        int prefixIndex = peer.indexOf(SIP_PREFIX);
        int suffixIndex = peer.indexOf(SIP_SUFFIX, prefixIndex + 1);

        int quoteStart = peer.indexOf('"');
        int quoteEnd  = peer.indexOf('"', quoteStart + 1);

        if (quoteStart != -1 && quoteEnd != -1) {
            peer = peer.substring(quoteStart + 1, quoteEnd);

            if (peer.indexOf('<') != -1 && peer.lastIndexOf('>') != -1) {
                int begin = peer.indexOf('<') + 1;
                peer = peer.substring(begin, peer.lastIndexOf('>'));
            }
        }
        else if (prefixIndex != -1 && suffixIndex != -1) {
            peer = peer.substring(SIP_PREFIX.length() + prefixIndex, suffixIndex);

            if (peer.indexOf('@') == -1) {
                if (peer.indexOf('<') != -1) {
                    peer = peer.substring(peer.indexOf('<') +1);
                }
            }
        }

        if (peer.startsWith("root@")) {
            peer = peer.substring(peer.indexOf('@') + 1);
            peer = peer.replace('.', '*');
        }

        return peer;
    }

    /**
     * Produces "name: number" for a known contact, a localized SOS label for the emergency number,
     * or the localized unknown label followed by the number.
     */
    public String localizeCallNumber(String callNumber) {
        final String peerName = findNameInContactList(callNumber);

        String displayName;
        if (peerName == null) {
            if (callNumber != null && callNumber.equals(emergencyNumber)) {
                displayName = getLocalizedProperty("Button.SOS") + ": " + callNumber;
            }
            else {
                String unknownName = getLocalizedProperty("Label.UnknownContact");
                displayName = unknownName + " " + callNumber;
            }
        }
        else{
            displayName = peerName + ": " + callNumber;
        }

        return displayName;
    }

    /**
     * Usually, the calling interface is notified just after the
     * <code>call()</code> method is called of some state changes
     * happen. If it not so, signalize that this is an action of the
     * user and the calling interface will be notified the same way as
     * after a <code>call()</code>.
     */
    public void userAction(boolean value) {
        this.isUserAction = value;
    }

    /**
     * Accepts every incoming call without checking the caller.
     */
    public boolean handleIncomingCall(String from) {
        return true;
    }

    /**
     * The listener is attached and ringing starts before the call is stored. When no GUI is
     * attached, the shell is asked to show the phone screen instead of the call panel.
     */
    public void incomingCall(VoipCall incomingCall){
        Logger.debug("new incomingCall(" + incomingCall + ")!");

        incomingCall.setCallStateListener(incomingCallListener);
        SoundManager.play(3, ringTone, RING_PLAY_TIME, ringVolume);
        Activator.sendIncomingPhoneCallEvent();

        lastIncomingCall = incomingCall;

        if (appGUI != null) {
            String peerNumber = parseNumber(incomingCall);
            String displayName = localizeCallNumber(peerNumber);
            appGUI.showCallPanel(1, displayName);
        
        }else{
            // The service is looked up under the ApplicationManager class and cast to KShell.
            KShell shell = (KShell)getService(applicationManagerClass == null ? (applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager")) : applicationManagerClass);
        	shell.showScreen("CP-PHONE", -1);
        }
        sendDPIncoming(true);
    }

    public boolean isIncomingCallMessage(String from, String message) {
        return false;
    }

    public boolean messageReceived(String from, String message) {
        return false;
    }

    /**
     * Notification that the calling party has cancelled the call while
     * it was ringing at the callee's site.
     * @param call
     */
    public void callAborted(VoipCall call) {
        // A history entry with status 4 is written only if an incoming call was being tracked.
        // Both call references are then cleared, and the GUI returns to the overview.
        Logger.debug("aborted incoming call (" + call + ")!", new RuntimeException(""));
        stopRinging();

        call.setCallStateListener(incomingCallListener);

        String peerNumber = parseNumber(call);
        String displayName = localizeCallNumber(peerNumber);
        if (lastIncomingCall != null) {
            addInHistory(peerNumber, displayName, 4);
        }

        lastOutgoingCall = null;
        lastIncomingCall = null;

        if (appGUI != null) {
            appGUI.showOverviewPage();
        }
    }

    /**
     * This is called when there is something wrong with the
     * connection. At this level we don't
     * have a physical representation of the connection.  But we do
     * want to display a message to the user that there is a problem.
     */
    public void connectionError(String msg) {
        // Shows the connection error dialog with the message, stops ringing and forgets both
        // calls. The calls are not terminated here.
        Logger.error("connectionError(" + msg + ")!", new RuntimeException(msg));
        activator.showErrorDialog(getLocalizedProperty("ERROR_CONNECTION"), new String[]{msg});
        stopRinging();

        lastOutgoingCall = null;
        lastIncomingCall = null;

        if (appGUI != null) {
            appGUI.showOverviewPage();
        }
    }

    /**
     * Resets lastDeactivationTime. It then shows the not-registered dialog unless one was already
     * shown since the last successful authentication or account change.
     */
    public void timer(int event) {
    	lastDeactivationTime = 0;
    	if (skipNextErrorDialog) {
    		Logger.debug("skip next error dialog for registration failure");
    		return;
    	}
    	skipNextErrorDialog = true;
        String usermessage = getLocalizedProperty("Label.NotRegistered");
        activator.showErrorDialog(usermessage, null);
    }

    /**
     * Unregisters from the container and removes the settings service. This allows a later
     * configurationInitted to register the service again.
     */
    public void dispose() {
        super.dispose();
        disposeVOIP();

        if (registration != null) {
            registration.unregister();
            registration = null;
            settingsRegistered = false;
        }
    }

    public void setBundleContext(BundleContext bc) {
        super.setBundleContext(bc);
    }

    /**
     * Closing application: make sure we hangup a running call.
     */
    public void deactivate() {
        // Restores the sound level before hanging up, so closing the application also ends any
        // running call.
        super.deactivate();
       
        exitSoundLevel();

        Logger.debug("Closing PhoneVOIP application, hangup incoming/outgoing call");
        hangup();
    }

    /**
     * Marks the account unregistered in this object and the GUI, then unregisters this type from
     * the container if there is one.
     */
    private synchronized void disposeVOIP() {
        Logger.debug("dispose VOIP stack / th = " + testThread);
        accountRegistered = false;
        if (appGUI != null) {
            appGUI.sipRegistered(false, false);
        }
        boolean noErrors = true;
        
        // unregister at PAC
        if (phoneCont != null) phoneCont.unregister(appType);
          
        Logger.debug("VOIP stack disposed " + (noErrors ? "successfully!" : "with errors!"));
    }

    /**
     * Registers with the container under the wrapper lock. A non-null context makes isReady true.
     * The SIP registration result arrives later through accountAuthenticated or
     * authenticationFailed, so only synchronous registration errors are reported here.
     */
    private synchronized void initVOIP() {
        Logger.debug("init VOIP stack/ th = " + testThread);

        accountRegistered = false;
        if (appGUI != null) {
            appGUI.sipRegistered(false, false);
        }

        try {
            
        	//give back the PAC context
        	phoneCtxt = phoneCont != null ? phoneCont.registerPhoneApplication(appType, this, null) : null;
          
            Logger.debug("VoIP stack initted successfully, waiting for asynchronous event for registration ok/error !");
          
        } catch (Throwable t) {
          Logger.error("Error registering PhoneApp !!!", t);
          if (appGUI != null) {
              appGUI.sipRegistered(false, true);
          }
          Logger.error("VoIP account cannot be activated at " + sipRegistry, t);
          String usermessage = getLocalizedProperty("Label.NotRegistered");
          activator.showErrorDialog(usermessage, null);
        }
    }

    public boolean isAccountRegistered() {
        return accountRegistered;
    }

    /**
     * Dials the given address. The dialing runnable is executed
     * directly on the calling thread.
     */
    public synchronized void dial(final String dialAddr) {
        // The runnable runs synchronously on the caller thread while the wrapper lock is held, so
        // calls to dial are serialized with initVOIP and hangup.
        Runnable runnable = new Runnable() {
                public void run() {
                    Thread th = Thread.currentThread();
                    String oldThName = th.getName();

                	try {
                        	// name the thread after the dialed address to ease tracing
                    		th.setName(oldThName + " - dialing " + dialAddr);
                        
                            Logger.debug("dialing " + dialAddr);
                            lastDialedNumber = dialAddr;
                            String dialAddr2 = convertNumber(dialAddr);

                            if (isIPNumber(dialAddr2)) {
                                dialAddr2 = checkIP(dialAddr2);
                            }

                            // Without a container context nothing is dialed and no history is
                            // written. The raw dialAddr, not the converted one, is used for
                            // display and history.
                            if (phoneCtxt != null) {
                                VoipCall oc = phoneCtxt.call(dialAddr2, dialListenerImpl);
                                lastOutgoingCall = oc;
                                oc.setCallStateListener(outgoingCallListener);

                                String displayName = localizeCallNumber(dialAddr);
                                addInHistory(dialAddr, displayName, 1);
                            }
                	} catch (Throwable t) {
                        String message = "Error dialing " + dialAddr;
                        Logger.error(message, t);

                        String displayName = localizeCallNumber(dialAddr);
                        String usermessage = getLocalizedProperty("ERROR_DIALING", new String[] {displayName});
                        activator.showErrorDialog(usermessage, new String[] {displayName});

                        if (appGUI != null) {
                            appGUI.showOverviewPage();
                        }
                	} finally {
                        th.setName(oldThName);
                        testThread = null;
                    }
                }
            };
        runnable.run();
    }

    /**
     * Turns a star-separated address into a SIP URI when it contains exactly three stars, with '*'
     * becoming '.' and '#' becoming ':'. Other input is returned unchanged.
     */
    private String checkIP(String dialAddr) {
        if (dialAddr == null) {
            return dialAddr;
        }

        if (dialAddr.startsWith("sip:")) {
            return dialAddr;
        }

        int stars = 0;
        int count = dialAddr.length();
        for (int i = 0; i < count; i++) {

            char c = dialAddr.charAt(i);
            if (c == '*') {
                stars++;
            }
        }

        if (stars == 3) {
            dialAddr = dialAddr.replace('*', '.');
            dialAddr = dialAddr.replace('#', ':');
            dialAddr = "sip:" + dialAddr;

            Logger.debug("!! IP number: " + dialAddr);
        }
        return dialAddr;
    }

    /**
     * Accepts exactly three stars. Each of the four parts must parse as 0..255, and the last part
     * may carry a "#port" of 0..65535. "1**2*3" fails because the empty part cannot be parsed, and
     * a trailing star leaves no last part, which also fails.
     */
    protected static boolean isIPNumber(String dialAddr) {
        if (dialAddr == null) {
            return false;
        }

        if (dialAddr.startsWith("sip:")) {
            return false;
        }


        int stars = 0;
        int count = dialAddr.length();
        int lastStarIndex = -1;
        for (int i = 0; i < count; i++) {

            char c = dialAddr.charAt(i);
            if (c == '*') {
                stars++;
                String numberPart = dialAddr.substring(lastStarIndex + 1, i);
                if (!isIPrange(numberPart)) {
                    return false;
                }
                lastStarIndex = i;
            }
        }

        if (stars == 3) {
            String lastPart = "";
            if (lastStarIndex < count-1) {
                lastPart = dialAddr.substring(lastStarIndex + 1, count);

                //check if we have a port in the string
                int portIndex = lastPart.indexOf('#');
                if (portIndex == -1) {
                    return isIPrange(lastPart);
                }
                else if (portIndex < count - 1) {
                    String ipPart = lastPart.substring(0, portIndex);
                    String port = lastPart.substring(portIndex+1);
                    return isIPrange(ipPart) && isPortrange(port);
                }
            }
        }
        return false;
    }

    /**
     * Any parse failure, including an empty string, counts as out of range.
     */
    private static boolean isIPrange(String ipNumber) {
        try {
            int number = Integer.parseInt(ipNumber);
            if (number < 0 || number > 255) {
                Logger.debug("Number not in IP range: " + number);
                return false;
            }
        }
        catch (Throwable t) {
            Logger.debug("Not a number for IP string: '" + ipNumber);
            return false;
        }
        return true;
    }

    private static boolean isPortrange(String ipNumber) {
        try {
            int number = Integer.parseInt(ipNumber);
            if (number < 0 || number > 65535) {
                Logger.debug("Number not in Port range: " + number);
                return false;
            }
        }
        catch (Throwable t) {
            Logger.debug("Not a number for IP string: '" + ipNumber);
            return false;
        }
        return true;
    }

    public String getSOSNumber() {
        return emergencyNumber;
    }

    /**
     * Handles data point 1 as a playback volume. The value is narrowed with byteValue, so inputs
     * above 127 wrap to negative levels. The mixer and the GUI are updated only when the
     * application state is 3.
     */
    public void handleRequest(int dpId, Object value) {
        switch (dpId) {
        case 1:
            Number volumeObj = (Number)value;
            int volume = volumeObj.byteValue();
            boolean guiActive = getAppState() == 3;
            setPlaybackLevel(volume, true, guiActive);
            if (guiActive) {
                appGUI.setVolume(volume);
            }
        }
    }

    /**
     * A true value is sent every time, while false is sent only after a true. For example, two
     * stopRinging calls in a row send false once.
     */
    private void sendDPIncoming(boolean on) {
        if (on || lastDP0Value != on) {
            lastDP0Value = on;
            sendRequest(0, new Boolean(on));
        }
    }

    /**
     * Returns the stored level times ten. Setting 47 stores round(4.7) = 5, so this reports 50.
     */
    public int getMicrophoneLevel() {
        return lastMicLevel*10;
    }

    /**
     * Reads the saved configuration rather than lastVolume. When the GUI reports state 1 it uses
     * RING_VOL, otherwise DEFAULT_VOL.
     */
    public int getPlaybackLevel() {
        if (appGUI != null && appGUI.getCurrentState() == 1) {
            return getInt("RING_VOL", 0, 100, 50);
        }
        else {
            return getInt("DEFAULT_VOL", 0, 100, 50);
        }
    }

    public void setPlaybackLevel(int level) {
        setPlaybackLevel(level, true, true);
    }

    /**
     * lastVolume changes on each call, but the configuration is written only when the level
     * differs from the previous one. The key follows the same GUI state rule as getPlaybackLevel.
     */
    private void setPlaybackLevel(int level, boolean saveConfig, boolean fromGUI) {
        if(Logger.isDebugOn())
        	Logger.debug("Set Playback level ---> " + level);
        int oldVal = lastVolume;
        lastVolume = level;
        
        if (fromGUI) {
            try {
                int alsaLevel = level;
                if(CALL_PCM_MIN < CALL_PCM_MAX){
                    //remap playback level (0..100) => (${CALL_PCM_MIN}..${CALL_PCM_MAX})
                    alsaLevel = CALL_PCM_MIN + Math.round((float)alsaLevel / 100 * ((float)(CALL_PCM_MAX - CALL_PCM_MIN)));
                }

                AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
                mixerControl.setVolume("PCM", alsaLevel);
            }
            catch (NoClassDefFoundError ex) {//mixer classes may be missing; ignored
            }
        }
        if (saveConfig && oldVal != level) {
            String propertyName = appGUI != null && appGUI.getCurrentState() == 1 ? "RING_VOL" : "DEFAULT_VOL";
            saveConfigProperty(new String[] {type}, propertyName, new Byte((byte)level));
        }
    }

    public void setMicrophoneLevel(int level) {
        setMicrophoneLevel(level, true, true);
    }
    /**
     * The mixer receives the raw level, while lastMicLevel keeps the normalized value.
     */
    public void setMicrophoneLevel(int level, boolean saveConfig, boolean fromGUI) {
        if(Logger.isDebugOn())
        	Logger.debug("Set Microphone level ---> " + level);
        lastMicLevel = normalizeMicrophoneLevel(level);
        if (fromGUI) {
            try {
                AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
                mixerControl.setVolume("Capture", level);
            }
            catch (NoClassDefFoundError ex){//mixer classes may be missing; ignored
            }
        }
    }

    /**
     * Divides by ten with rounding. For example, 44 gives 4 and 45 gives 5.
     */
    private int normalizeMicrophoneLevel(int level){
        return Math.round((float)level / 10);
    }

    public void setPlaybackMute(boolean mute) {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            mixerControl.setMute("PCM", mute);
        }
        catch (NoClassDefFoundError ex){//mixer classes may be missing; ignored
        }
    }

    /**
     * Reports muted when the mixer classes cannot be loaded.
     */
    public boolean getPlaybackMute() {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            return mixerControl.isMuted("PCM");
        }
        catch (NoClassDefFoundError ex) {//mixer classes may be missing
             return true;
        }
    }

    public void setMicrophoneMute(boolean mute) {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            mixerControl.setMute("Capture", mute);
        }
        catch (NoClassDefFoundError ex){//mixer classes may be missing; ignored
        }
    }

    /**
     * Reports muted when the mixer classes cannot be loaded.
     */
    public boolean getMicrophoneMute() {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            return mixerControl.isMuted("Capture");
        }
        catch (NoClassDefFoundError ex) {//mixer classes may be missing
             return true;
        }
    }

    public VoipAccount getVoipAccount() {
        return account;
    }

    /**
     * Returns the configured password whatever account is passed in.
     */
    public String passwordRequested(VoipAccount account) {
        return sipPassword;
    }

    /**
     * The registered note is shown only on a transition from unregistered. The skip flag is
     * cleared, so a later failure shows its dialog again.
     */
    public void accountAuthenticated(VoipAccount account) {
        boolean oldRegState = accountRegistered;
        accountRegistered = true;
        skipNextErrorDialog = false;

        Logger.debug("PhoneVoIP registered!, old state was: " + (oldRegState ? "Registered" : "NOT-Registered"));
        if (oldRegState != accountRegistered) {
            String usermessage = getLocalizedProperty("Label.Registered");
            activator.showNoteDialog(usermessage, null);
        }

        if (appGUI != null) {
            appGUI.sipRegistered(true, false);
        }
    }

    /**
     * The GUI is always told about the failure, but the dialog appears only once until the skip
     * flag is cleared again.
     */
    public void authenticationFailed(VoipAccount account) {
        accountRegistered = false;
        Logger.debug("PhoneVoIP registration failed!");
        if (appGUI != null) {
            appGUI.sipRegistered(false, true);
        }
        
        if (skipNextErrorDialog) {
        	Logger.debug("skip next error dialog for registration failure");
        	return;
        }
        
        skipNextErrorDialog = true;

        // confirm that phone is no more registered
        String usermessage = getLocalizedProperty("Label.NotRegistered");
        activator.showErrorDialog(usermessage, null);
    }

    protected Object getService(Class clazz) {
        return super.getService(clazz);
    }
    /**
     * The flag is set before the base activation, so an isPinnedOnTop query made during activation
     * already sees it.
     */
    public synchronized void activate() {
        pinOnTopActivate = true;
        super.activate();
    }
    /**
     * The screen saver is suppressed unless ACTIVATE_SCREEN_SAVER is configured true.
     */
    public boolean isScreenSaverSuppressed() {
        return !getBoolean("ACTIVATE_SCREEN_SAVER", false);
    }
    /**
     * The first query after activate returns ACTIVATE_PIN_ON_TOP, which defaults to true. Later
     * queries defer to the base class.
     */
    public boolean isPinnedOnTop() {
        if (pinOnTopActivate) {
            pinOnTopActivate = false;
            Logger.debug("application just activated, return config value ACTIVATE_PIN_ON_TOP");
            return isActivatePin();
        }
        else {
            boolean result = super.isPinnedOnTop();
            Logger.debug("pinOnTop already called, now return " + result);
            return result;
        }
    }
    private boolean isActivatePin() {
        return getBoolean("ACTIVATE_PIN_ON_TOP", true);
    }

	/**
	 * Loads a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, so
	 * callers need no checked exception handling.
	 */
	static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	/**
	 * Lazily filled caches for the classes looked up in the service and registration calls above.
	 */
	static Class settingsProviderClass;
	static Class dbManagerClass;
	static Class applicationManagerClass;
    
    
}
