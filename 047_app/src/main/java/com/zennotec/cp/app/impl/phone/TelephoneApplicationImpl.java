/*
 * Runs the telephone application: it reads SIP account, contact and network settings from
 * configuration, registers itself under "CP-PHONE" with a phone container service found through
 * the OSGi registry, places and answers calls, and drives ring and dial tones. The constructor
 * loads the stored call history and watches for the container; serviceChanged and
 * configurationInitted both lead to initVOIP, whose registration outcome arrives later through
 * accountAuthenticated or authenticationFailed. Outgoing calls go through dial, and incoming ones
 * through incomingCall. Both set activeCall, start a tone and switch on the background-player
 * interrupter service. stopRinging later changes the sound channel and clears data point 0.
 */
package com.zennotec.cp.app.impl.phone;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.BackgroundPlayerInterrupter;
import com.zennotec.cp.app.phone.HistoryCall;
import com.zennotec.cp.app.phone.TelephoneAddress;
import com.zennotec.cp.app.phone.TelephoneApplication;
import com.zennotec.cp.app.phone.TelephoneCall;
import com.zennotec.cp.app.phone.TelephoneGUI;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.linphone.NetworkConfig;
import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.pac.PhoneApplication;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class TelephoneApplicationImpl extends ApplicationService
  implements PhoneApplication, TelephoneApplication, ServiceListener, BackgroundPlayerInterrupter
{
  private TelephoneAddress[] contacts;
  /**
   * Pseudo address used as the target of group calls; its name is looked up through the localizer
   * on every getName call and falls back to "" when no label exists.
   */
  TelephoneAddress groupCallAddr = new TelephoneAddress() {
    public String getName() {
      String locName = getLocalizer().getLocalizedProperty("Label.GroupCall");
      if (locName == null)
          locName = "";
      return locName;
    }
  };
  {
      // Instance initializer, so the group-call URI is set before the constructor body runs.
      groupCallAddr.setNumber("sip:fork@localhost:15060");
  }

  /**
   * Newest entry first: addInHistory inserts at index 0 and trims from the end, and every change
   * is written to the custom DB.
   */
  private Vector historyCalls;
  /**
   * Read from REDIAL_COUNT, bounded to 0..30, default 30.
   */
  private byte maxHistoryCount;
  private String ringTone;

  private static final String CUSTOM_DB = "bje_phone";

  // sip configuration
  private String sipID = null;
  private SIPAccount account = null;
  private String sipRegistry = null;
  private String sipPassword = null;
  private String sipDomain = null;
  /**
   * Same default as configurationInitted uses; configuration bounds it to 30..86400.
   */
  private int sipExpires = 60*60;

  CallListenerImpl incomingCallListener;
  /**
   * Play duration passed to the ringtone channel in startRinging.
   */
  private static final int RING_PLAY_TIME = 60*1000;
  private static final String DIAL_TONE = "09_phone_dial_stereo.wav";

  /**
   * Call currently being dialed or ringing, replaced by each dial and each incomingCall.
   */
  CallImpl activeCall;
  private String lastDialedNumber = "";

  /**
   * Last value sent on data point 0; sendDPIncoming uses it to drop repeated false values.
   */
  private boolean lastDP0Value;

  /**
   * Reset to false on every initVOIP and stopApp; only accountAuthenticated sets it true.
   */
  private boolean accountRegistered;

  // interface to linphone stack
  private PhoneApplicationContainer phoneCont;
  private PhoneApplicationContext phoneCtxt;

  TelephoneGUI appGUI;

  private ServiceReference sRef;
  private BundleContext bc;

  private NetworkConfig netConfig;

  /**
   * Because sipRegistry and the other settings start out null, the first configurationInitted
   * never sees them as unchanged and always calls initVOIP, so a container fetched here is
   * initialized at that point.
   */
  public TelephoneApplicationImpl(ApplicationFactory factory, BundleContext bc) {
    super("CP-PHONE", -1, factory);
    this.bc = bc;

    // One listener instance serves every incoming call; incomingCall resets it before attaching
    // it.
    incomingCallListener = new CallListenerImpl(false, this);
    dialListenerImpl = new DialListenerImpl(this);

    historyCalls = new Vector();
    loadHistoryDB();

    // register service dependency
    try {
        // The listener is added before the lookup below, so a container registered after that
        // lookup still reaches serviceChanged.
        bc.addServiceListener(this, "(objectClass=" + PhoneApplicationContainer.class.getName() + ")");
    } catch (InvalidSyntaxException e) {} // won't occur
    sRef = bc.getServiceReference(PhoneApplicationContainer.class.getName());
    if (sRef != null)
        phoneCont = (PhoneApplicationContainer)bc.getService(sRef);
  }

  /**
   * Only submits the registration; success is not known here. It returns without effect when no
   * container is present. On any Throwable, phoneCtxt is not reassigned, and a NotRegistered
   * warning is posted.
   */
  private void initVOIP() {
      if (phoneCont == null) // phone container service not available
          return;
      if (Logger.isDebugOn())
          Logger.debug("init VOIP stack");
      accountRegistered = false;
      if (appGUI != null)
          appGUI.sipRegistered(false);
      try {
          // Hands this object to the container as the PhoneApplication named CP-PHONE; the
          // returned context is used by dial and setVWindowVisible.
          phoneCtxt = (phoneCont != null) ? phoneCont.registerPhoneApplication("CP-PHONE", this, null) : null;
          if (Logger.isDebugOn())
              Logger.debug("VoIP stack initted successfully, waiting for asynchronous event for registration ok/error !");
      } catch (Throwable t) {
          Logger.error("VoIP account cannot be activated at " + sipRegistry, t);
          if (appGUI != null)
              appGUI.sipRegistered(false);
          if (Activator.sysNotif != null)
              Activator.sysNotif.postWarning("CP-PHONE", "Message.NotRegistered");
      }
  }

  /**
   * REGISTERED replaces the reference and reinitializes at once, using whatever account
   * configurationInitted last built (null before configuration). UNREGISTERING releases the
   * reference. Other event types are ignored.
   */
  public void serviceChanged(ServiceEvent ev) {
    if (ev.getType() == ServiceEvent.REGISTERED) {
        sRef = ev.getServiceReference();
        phoneCont = (PhoneApplicationContainer)bc.getService(sRef);
        initVOIP();
    }
    else if (ev.getType() == ServiceEvent.UNREGISTERING) {
        bc.ungetService(sRef);
        phoneCont = null;
        sRef = null;
    }
  }

  /**
   * Old SIP and network values are kept so the VoIP stack restarts only when one of the six
   * compared settings changes. For example, editing only REDIAL_COUNT or RINGTONE skips the
   * restart.
   */
  protected void configurationInitted() {
    Thread th = Thread.currentThread();
    String oldName = th.getName();
    th.setName(oldName + ", app.configInit()");
    if (Logger.isDebugOn())
        Logger.debug("init configurations with changePath:" + getConfigChangePath());

    maxHistoryCount = getByte("REDIAL_COUNT", 0, 30, (byte)30);
    ringTone = getString("RINGTONE", null);

    String oldRegistry = sipRegistry;
    String oldID = sipID;
    String oldPassword = sipPassword;
    String oldDomain = sipDomain;
    int oldExpires = sipExpires;
    NetworkConfig oldNetConfig = netConfig;
    sipRegistry = getString("SIP_REGISTRY", "");
    sipID = getString("SIP_ID", "");
    sipPassword = getString("SIP_PASSWORD", "");
    // Without SIP_DOMAIN, the domain defaults to the registry value.
    sipDomain = getString("SIP_DOMAIN", sipRegistry);
    sipExpires = getInt("SIP_EXPIRATION_TIMEOUT", 30, 60*60*24, 60*60);
    if (Logger.isDebugOn())
        Logger.debug("VoIP account " + sipID + "@" + sipRegistry);

    // contacts
    Vector con = new Vector();
    // Reads CONTACT1, CONTACT2, ... up to CONTACT100 and stops at the first missing node. With
    // CONTACT1, CONTACT2 and CONTACT4 present, only two contacts are read.
    for (int i=1; i<=100; i++) {
      ConfigNode contactNode = root.getChild("CONTACT" + i);
      if (contactNode == null)
        break;

      String number = (String) contactNode.getProperty("NUMBER");
      if (number == null)
        Logger.error("configuration problem, missing number for contact " + i);
      else
        con.add(number);
    } // for

    contacts = new TelephoneAddress[con.size()];
    for (int i=0; i<contacts.length; i++) {
        // getName resolves the stored config key (set below) through the localizer's config
        // properties with the "<Text>" tag, returning "" if nothing is found.
        contacts[i] = new TelephoneAddress() {
            public String getName() {
                String locName = getLocalizer().getLocalizedConfigProperty(
                        super.getName(), "<Text>");
              if (locName == null)
                  locName = "";
              return locName;
            }};
        String num = (String)con.elementAt(i);
        contacts[i].setNumber(num);
        contacts[i].setDisplayNumber(convertConfigNumber(num));
        // position is dependent on position in config file
        contacts[i].setName("CONTACT" + (i+1) + ".CONTACT");
    }

    // CONN_TYPE 2 takes IP_ADDR, 3 takes STUN_ADDR, and any other value, including the default 1,
    // leaves addr null.
    byte conn_type = getByte("CONN_TYPE", (byte)1);
    String addr = null;
    switch (conn_type) {
        case 2:
            addr = getString("IP_ADDR", "1.0.0.0");
            break;
        case 3:
            addr = getString("STUN_ADDR", "");
            break;
    }
    netConfig = new NetworkConfig(conn_type, addr);
    if (Activator.linphone != null)
        Activator.linphone.setNetworkConfig(netConfig);

    // Relies on NetworkConfig.equals for the network part; on the first call the old values are
    // null, so the else branch runs.
    if (sipRegistry.equals(oldRegistry) &&
        sipID.equals(oldID) &&
        sipPassword.equals(oldPassword) &&
        sipDomain.equals(oldDomain) &&
        sipExpires == oldExpires &&
        netConfig.equals(oldNetConfig)) {
        if (Logger.isDebugOn())
            Logger.debug("VoIP configuration not changed. Do not restart");
    } else {
        // With an empty registry the account is null, but initVOIP still registers the application
        // with the container.
        if ((sipRegistry != null) && (sipRegistry.length() > 0)) {
            account = new SIPAccount("sip:" + sipRegistry,
                "sip:" + sipID + "@" + sipRegistry,
                null, sipPassword, sipID, sipDomain, sipExpires);
        }
        else
            account = null;
        accountRegistered = false;
        initVOIP();
    }
    th.setName(oldName);
  }

  public void handleRequest(int dpId, Object value) {
    // nothing to handle
  }

  /**
   * true is sent every time. false is sent only when the last value sent was true, so a
   * stopRinging with no prior incoming call sends nothing.
   */
  private void sendDPIncoming(boolean on) {
    if (!on && lastDP0Value == on)
        return; // ignore repeated "off"
    lastDP0Value = on;
    sendRequest(0, on ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Builds a snapshot holding the raw values of data points 0..7; points without a value are left
   * out.
   */
  public StateNode getState() {
    StateNode stateRoot = new StateNode();
    stateRoot.setName(getType());

    StateNode dp = new StateNode();
    stateRoot.addChild(dp);
    dp.setName("DATA_POINTS");
    for (int i=0; i<8; i++) {
      byte[] dpValue = getDataPointRawValue(i);
      if (dpValue != null)
        dp.setProperty("@DS_VALUE" + i, dpValue);
    }
    return stateRoot;
  }

  // TelephoneApplication API

  public void setGUIHandler(TelephoneGUI gui) {
    appGUI = gui;
  }

  /** Test if the VoIP account is now registered.
   * @return true if the VoIP is registered.
   */
  public boolean isAccountRegistered() {
      return accountRegistered;
  }

  /**
   * Returns a copy, so later history changes do not reach an array already handed out.
   */
  public HistoryCall[] getHistory() {
    HistoryCall[] calls = new HistoryCall[historyCalls.size()];
    historyCalls.copyInto(calls);
    return calls;
  }

  /**
   * @see TelephoneApplication#getContacts()
   */
  public TelephoneAddress[] getContacts() {
    return contacts;
  }

  public String getLastDialedNumber() {
    return lastDialedNumber;
  }

  /**
   * The index follows the newest-first order. The DB is rewritten with the new Size, and any
   * leftover Call_n beyond it is ignored by loadHistoryDB, which reads only up to Size.
   */
  public void deleteHistoryCall(int selectedRow) {
    historyCalls.removeElementAt(selectedRow);
    saveHistoryDB(null, historyCalls, true);
  }

  /** Starts a group call to all given addresses and dials the group call address.
   */
  public TelephoneCall dial(TelephoneAddress[] addr) throws Exception {
    // Each address is normalized as in single dialing, and a SIP domain is appended where needed.
    // The whole list is handed to the Flexisip click-to-call service; only if that succeeds is an
    // ordinary call placed to the group-call URI.
    String[] phones = new String[addr.length];
    for (int i=0; i<phones.length; i++) {
      String uri = convertNumber(addr[i].getNumber());
      uri = checkIP(uri);
      phones[i] = validateFlexisipNumber(uri);
    }
    try {
      Activator.flexiSip.call(phones);
    } catch (Exception t) {
      String message = "Error dialing " + groupCallAddr;
      Logger.error(message, t);
      String displayName = groupCallAddr.getDisplayName();
      if (Activator.sysNotif != null)
        Activator.sysNotif.postWarning("CP-PHONE",
                                       "ERROR_DIALING",
                                       new String[] {displayName},
                                       System.currentTimeMillis());
      throw t;
    }
    return dial(groupCallAddr);
  }

  /**
   * @see TelephoneApplication#dial(TelephoneAddress)
   */
  public TelephoneCall dial(TelephoneAddress addr) throws Exception {
    // The interrupter is switched on first and switched off only on an exception. lastDialedNumber
    // is recorded before conversion, so failed dials still update redial. Without a VoIP context,
    // no call is made and the method returns null without an error.
    Thread th = Thread.currentThread();
    setBackgroundPlayerInterrupterActive(true);
    String oldThName = th.getName();
    lastDialedNumber = addr.getNumber();
    activeCall = null;
    try {
      th.setName(oldThName + " - dialing " + addr);
      if (Logger.isDebugOn())
        Logger.debug("dialing " + addr);

      String dialAddr2 = convertNumber(lastDialedNumber);
      dialAddr2 = checkIP(dialAddr2);

      if (phoneCtxt != null) {
          dialListenerImpl.reset();
          // Creation happens under the lock that obtainDiallingCall takes, so a reader holding it
          // sees either no call or the CallImpl for this VoipCall.
          synchronized (activeCallObj) {
              VoipCall oc = phoneCtxt.call(dialAddr2, dialListenerImpl);
              if (oc == null)
                  throw new Exception("internal error in linphone when dialling.");
              activeCall = new CallImpl(addr, this, oc, false);
          }
      }

      // The dial tone starts only after a call object exists.
      if (activeCall != null)
        startDialRing();

    } catch (Exception t) {
      String message = "Error dialing " + lastDialedNumber;
      Logger.error(message, t);
      String displayName = addr.getDisplayName();
      if (Activator.sysNotif != null)
        Activator.sysNotif.postWarning("CP-PHONE",
                                       "ERROR_DIALING",
                                       new String[] {displayName},
                                       System.currentTimeMillis());
      setBackgroundPlayerInterrupterActive(false);
      throw t;
    } finally {
      th.setName(oldThName);
    }
    return activeCall;
  }

  /**
   * Blocks while dial is inside phoneCtxt.call, since both use activeCallObj.
   */
  CallImpl obtainDiallingCall() {
    CallImpl activeCall;
    synchronized (activeCallObj) {
      activeCall = this.activeCall;
    }
    return activeCall;
  }

  public TelephoneCall getActiveCall() {
      return activeCall;
  }

  /** Check if the CallNumber is an IP written with stars, like 192*168*1*1#8080,
   * which is transformed into sip:192.168.1.1:8080
   */
  private String checkIP(String dialAddr) {
      // The star count is a quick check before the pattern. "10*0*0*300" has three stars, but 300
      // fails the pattern, so it is dialed unchanged; leading zeros such as "010" are accepted.
      if (dialAddr == null)
          return dialAddr;
      if (dialAddr.startsWith("sip:"))
          return dialAddr;
      int stars = 0;
      int count = dialAddr.length();
      for (int i=0; i<count; i++) {
          char c = dialAddr.charAt(i);
          if (c == '*')
              stars++;
      }
      // A code with three stars whose parts are no IP (0..255, an optional "#port") is dialed as
      // it is.
      if (stars == 3 && dialAddr.matches("(0*(25[0-5]|2[0-4]\\d|1?\\d?\\d)\\*){3}0*(25[0-5]|2[0-4]\\d|1?\\d?\\d)(#\\d{1,5})?")) {
          // ok, we have to replace
          dialAddr = dialAddr.replace('*', '.');
          // The pattern allows '#' only in front of the port, so this affects only the port
          // separator.
          dialAddr = dialAddr.replace('#', ':');
          dialAddr = "sip:" + dialAddr;
          if (Logger.isDebugOn())
              Logger.debug("!! IP number: " + dialAddr);
      }

      return dialAddr;
  }

  // internal

  void addInHistory(TelephoneAddress addr, int callStatus) {
    if (Logger.isDebugOn())
        Logger.debug("add in wrapper history " + addr + ", callStatus: " + callStatus);
    long time = System.currentTimeMillis();
    HistoryCall element = new HistoryCall(addr, time, callStatus);
    historyCalls.insertElementAt(element, 0);
    boolean removeOldCalls = historyCalls.size() > maxHistoryCount;
    if (removeOldCalls)
      historyCalls.removeElementAt(historyCalls.size()-1);
    saveHistoryDB(element, historyCalls, removeOldCalls);
    if (appGUI != null) {
      if (removeOldCalls)
        appGUI.setHistory(getHistory());
      else
        appGUI.addInHistory(element);
    }
  }

  /**
   * Writes Size and then every Call_i from the vector in order, so the DB mirrors the in-memory
   * list. Failures are only logged and the in-memory history stays as it is.
   */
  private void saveHistoryDB(HistoryCall newCall, Vector allCalls, boolean removeOldCalls) {
    try {
      DBManager dbManager = Activator.dbm;
      DB customDB = dbManager.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));
      int count = allCalls.size();
      customDB.setValue(new String[]{"History", "Size"}, count);
      for (int i=0; i<count; i++) {
        HistoryCall item = (HistoryCall)allCalls.elementAt(i);
        customDB.setValue(new String[]{"History", "Call_" + i}, item, (byte)20);
      }
      dbManager.ungetCustomDB(customDB);
    } catch (Exception ex) {
      Logger.error("Cannot save Phone history DB!!!", ex);
    }
  }

  /**
   * A missing Size key leaves the history empty. On an exception, entries read before the failure
   * remain. No trimming to REDIAL_COUNT happens here, since the constructor calls this before
   * configuration is read.
   */
  private void loadHistoryDB() {
    try {
      historyCalls.clear();
      DBManager dbManager = Activator.dbm;
      DB customDB = dbManager.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));
      if (customDB.isPresent(new String[]{"History", "Size"})) {
          int count = customDB.getIntValue(new String[]{"History", "Size"});
          for (int i=0; i<count; i++) {
            HistoryCall item = new HistoryCall();
            customDB.getValue(new String[]{"History", "Call_" + i}, item);
            historyCalls.addElement(item);
          }
      }
      dbManager.ungetCustomDB(customDB);
    } catch (Exception ex) {
      Logger.error("Cannot load Phone history DB!!!", ex);
    }
  }

  public boolean handleIncomingCall(String from) {
      return true; // we always handle call for telephone application !
  }

  /**
   * isCommChannelActive is cleared before ringing so the ringtone's stop callback ends the
   * ringing. Ringing starts before the contact lookup, and data point 0 goes true after the GUI
   * has been told.
   */
  public void incomingCall(VoipCall call) {
    if (Logger.isDebugOn())
        Logger.debug("new incomingCall(" + call + ")!");
    incomingCallListener.reset();
    isCommChannelActive = false;
    call.setCallStateListener(incomingCallListener);
    setBackgroundPlayerInterrupterActive(true);
    startRinging();
    // Resolves the caller to a configured contact when its trailing digits match, or otherwise to
    // a plain address holding the parsed caller id.
    final TelephoneAddress addr = getTelephoneAddress(parseNumber(call));
    activeCall = new CallImpl(addr, this, call, true);
    if (appGUI != null)
      appGUI.incomingCall(activeCall);
    sendDPIncoming(true);
  }

  public VoipAccount getVoipAccount() {
      return account;
  }

  public String passwordRequested(VoipAccount account) {
      return sipPassword;
  }

  /**
   * Only the change from unregistered to registered notifies the user and GUI; repeated
   * confirmations are silent.
   */
  public void accountAuthenticated(VoipAccount account) {
      if (Logger.isDebugOn())
          Logger.debug("PhoneVoIP registered!, old state was: " + (accountRegistered ? "Registered" : "NOT-Registered"));
      if (!accountRegistered) {
          accountRegistered = true;
          if (Activator.sysNotif != null)
              Activator.sysNotif.postInfo("CP-PHONE", "Message.Registered");
          if (appGUI != null)
              appGUI.sipRegistered(true);
      }
  }

  /**
   * initVOIP has already set the flag false and told the GUI, so a failure right after
   * initialization stays silent here.
   */
  public void authenticationFailed(VoipAccount account) {
      if (accountRegistered) {
          // only reported if a previous registration has succeeded
          accountRegistered = false;
          if (Logger.isDebugOn())
              Logger.debug("PhoneVoIP registration failed!");
          if (appGUI != null)
              appGUI.sipRegistered(false);
          if (Activator.sysNotif != null)
             Activator.sysNotif.postWarning("CP-PHONE", "Message.NotRegistered");
      }
  }

  public boolean isIncomingCallMessage(final String from, final String message) {
      return false;
  }

  public boolean messageReceived(final String from, final String message) {
      return false;
  }

  /**
   * Errors from the VoIP context, including a missing context, are logged instead of being thrown.
   */
  public void setVWindowVisible(final boolean visible) {
      try {
          phoneCtxt.setVWindowVisible(visible);
      } catch (Exception e) {
          Logger.error("Cannot show vwindow: " + visible, e);
      }
  }

  // helpers

  private String convertConfigNumber(String number) {
    // Turns "+41 (44) 123-45.67" into "0041441234567": a leading '+' becomes "00" and separators
    // are dropped. Values starting with "sip:" or "<sip:" are kept as they are.
    if (number == null)
        return number;
    if (number.startsWith("sip:") || number.startsWith("<sip:"))
        return number;
    if (number.startsWith("+"))
        number = "00" + number.substring(1);
    int count = number.length();
    StringBuffer buffer = new StringBuffer(count);
    for (int i=0; i<count; i++) {
      char c = number.charAt(i);
      if (allowedNumberChar(c))
        buffer.append(c);
    } // for
    return buffer.toString();
  }

    /** Click2Call with Flexisip requires a sip domain part. If the sip phone number
     * does not have an @, the SIP_DOMAIN of this App is added.
     */
    private String validateFlexisipNumber(String number) {
        // With SIP domain D, "1234" becomes "1234@D" and "<sip:1234>" becomes "<sip:1234@D>",
        // because the domain is put before the closing '>'. An empty registry disables the change.
        if ("".equals(sipRegistry))
            return number;
        if (!isPhoneNumberWithoutAt(number))
            return number;
        int endBInd;
        if ((endBInd = number.lastIndexOf('>')) == -1)
            number = number + '@' + sipDomain;
        else
            number = number.substring(0, endBInd).trim() + '@' + sipDomain + number.substring(endBInd);
        return number;
    }

    private static boolean isPhoneNumberWithoutAt(String number) {
        // True when the text, after dropping a trailing '>' and trimming, ends in digits that
        // reach its start or follow a space, ':' or '<'. "sip:1234" gives true, and "sip:bob"
        // gives false because 'b' is not a digit. An empty string gives true.
        if (number.indexOf('@') != -1)
            return false;
        // A '>' at index 0 or 1 is not stripped.
        if (number.lastIndexOf('>') > 1)
            number = number.substring(0, number.lastIndexOf('>'));
        number = number.trim();
        int endIndex = number.length() - 1;
        for (int i=endIndex; i>=0; i--) {
            char c = number.charAt(i);
            if (i != endIndex && (c == ' ' || c == ':' || c == '<'))
                return true;
            if (!Character.isDigit(c))
                return false;
        }
        return true;
    }

  /**
   * Differs from convertConfigNumber: anything containing '@' after its first character, such as
   * "100@host", is returned unchanged, and "<sip:" gets no special case.
   */
  private String convertNumber(String number) {
    if (number == null)
        return number;
    if (number.startsWith("sip:"))
        return number;
    if (number.indexOf('@') > 0 && number.length() > 2)
        return number;
    if (number.startsWith("+"))
        number = "00" + number.substring(1);
    int count = number.length();
    StringBuffer buffer = new StringBuffer(count);
    for (int i=0; i<count; i++) {
      char c = number.charAt(i);
      if (allowedNumberChar(c))
        buffer.append(c);
    }
    return buffer.toString();
  }

  /**
   * Only these five separators are removed; '+', '*', '#' and letters are kept.
   */
  private boolean allowedNumberChar(char c) {
    switch (c) {
      case ' ':
      case '-':
      case '.':
      case '(':
      case ')':
        return false;

      default:
        return true;
    }
  }

  /** Using current call, finds a known contact in contact list
   */
  private TelephoneAddress findNameInContactList(String callingNumber) {
    final int size = contacts.length;
    if (callingNumber == null)
        return null;
    callingNumber = convertNumber(callingNumber);
    // For a SIP address, only the user part is used when it parses as an integer, for example
    // "123@host" becomes "123". Parsing fails when the user part is too long for a long, and then
    // the whole address is kept.
    if (callingNumber.indexOf('@') != -1) { // must take just the beginning of sip number!
        String num = callingNumber.substring(0, callingNumber.indexOf('@'));
        try {
            Long.parseLong(num);
            callingNumber = num;
        } catch (Exception e) {/* not a number, use entire callingNumber */ }
    }
    // Compares only the last seven characters. Contact "0041441234567" gives "1234567", which
    // matches caller "441234567". A contact shorter than seven, such as "12", matches any caller
    // ending in 12. The first match in contact order wins.
    int compareLastDigits = 7;
    for (int i=0; i<size; i++) {
      String contactNumber = contacts[i].getNumber();
      contactNumber = convertNumber(contactNumber);
      int numberLength = contactNumber.length();
      int numberBegin = numberLength - compareLastDigits;
      if (numberBegin < 0)
        numberBegin = 0;
      String contactLastDigits = contactNumber.substring(numberBegin, numberLength);

      if (callingNumber.endsWith(contactLastDigits))
        return contacts[i];
    } // for
    return null;
  }

  private String parseNumber(VoipCall call) {
    // `"Door" <sip:100@host>` yields "Door", because quoted text is preferred over the URI.
    // `<sip:100@host>` yields "100@host". Without quotes or a complete <sip:...> pair, the caller
    // id is returned unchanged.
    String peer = call.getCallerId();
    final String SIP_PREFIX = "<sip:";
    final String SIP_SUFFIX = ">";
    int prefixIndex = peer.indexOf(SIP_PREFIX);
    int suffixIndex = peer.indexOf(SIP_SUFFIX, prefixIndex + 1);
    int quoteStart = peer.indexOf('"');
    int quoteEnd = peer.indexOf('"', quoteStart+1);

    if (quoteStart == -1 || quoteEnd == -1) {
        // no string separated sip phone
        if (prefixIndex != -1 && suffixIndex != -1) {
            peer = peer.substring(prefixIndex + SIP_PREFIX.length(), suffixIndex);
            // A URI part without '@' that still holds '<' keeps only the text after that '<'.
            if (peer.indexOf('@') == -1 && peer.indexOf('<') != -1) {
                peer = peer.substring(peer.indexOf('<')+1);
            }
        }
    } else {
        // contains a string so take the part in the quotes only
        peer = peer.substring(quoteStart+1, quoteEnd);
        if (peer.indexOf('<') != -1 && peer.lastIndexOf('>') != -1) {
                int begin = peer.indexOf('<') + 1;
                peer = peer.substring(begin, peer.lastIndexOf('>'));
        }
    }
    return peer;
  }

  /**
   * Returns the shared contact object itself when one matches; otherwise it returns a new address
   * holding only the raw number.
   */
  TelephoneAddress getTelephoneAddress(String callNumber) {
    TelephoneAddress peer = findNameInContactList(callNumber);
    // if the contact is not on the list, create it from plain address information
    if (peer == null) {
        peer = new TelephoneAddress();
        peer.setNumber(callNumber);
    }
    return peer;
  }

  /**
   * Lock for creating and reading activeCall in dial and obtainDiallingCall.
   */
  Object activeCallObj = new Object();
  DialListenerImpl dialListenerImpl;

  /**
   * Does nothing without a configured ringtone. When playback stops on its own, ringing ends
   * unless stopRinging(true) has already switched to the communication channel.
   */
  void startRinging() {
      if (ringTone != null && ringTone.length() > 0) {
        SoundChannel ringChannel = Activator.soundFactory.getChannelInstance("ringtone");
        Activator.soundFactory.setActive("CP-PHONE", "ringtone");
        ringChannel.playSoundFile(ringTone, RING_PLAY_TIME, new SoundChannel.SoundPlayerCallback() {
            public void playingStopped() {
                if (!isCommChannelActive)
                    stopRinging(false);
            }});
      }
  }

  /**
   * True only between stopRinging(true) and the next dial tone, incoming call or
   * stopRinging(false).
   */
  boolean isCommChannelActive = false;

  /**
   * Plays whether or not a ringtone is configured. The duration Integer.MAX_VALUE / 1000 is
   * 2147483, and no stop callback is given, so it lasts until stopRinging changes the active
   * channel.
   */
  void startDialRing() {
      SoundChannel ringChannel = Activator.soundFactory.getChannelInstance("ringtone");
      Activator.soundFactory.setActive("CP-PHONE", "ringtone");
      isCommChannelActive = false;
      ringChannel.playSoundFile(DIAL_TONE, Integer.MAX_VALUE / 1000);
  }

  /**
   * true switches the phone to the communication channel; false releases its sound channel. Either
   * way, data point 0 is driven false through sendDPIncoming.
   */
  void stopRinging(boolean activateCommunicationChannel) {
      if (activateCommunicationChannel) {
          isCommChannelActive = true;
          Activator.soundFactory.setActive("CP-PHONE", "communication");
      }
      else {
          isCommChannelActive = false;
          Activator.soundFactory.setActive("CP-PHONE", null);
      }
      sendDPIncoming(false);
  }

  /**
   * Removes the whole History subtree from the custom DB; the in-memory list is not touched.
   */
  public void deleteApp() {
    try {
      DBManager dbManager = Activator.dbm;
      DB historyDB = dbManager.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));
      historyDB.delete(new String[]{"History"});
      dbManager.ungetCustomDB(historyDB);
    } catch (Exception ex) {
      Logger.error("Cannot delete Phone history DB!!!", ex);
    }
  }

  public void stopApp() {
        // The listener is removed first so a late REGISTERED event cannot reinitialize the stack.
        // bc is cleared last because the earlier steps still use it.
        bc.removeServiceListener(this);
        setBackgroundPlayerInterrupterActive(false);
      accountRegistered = false;
      if (appGUI != null)
          appGUI.sipRegistered(false);
      if (phoneCont != null) {
          phoneCont.unregister("CP-PHONE");
          phoneCont = null;
          phoneCtxt = null;
      }
      bc = null;
  }
  
    /**
     * Non-null exactly while this object is registered as a BackgroundPlayerInterrupter service.
     */
    ServiceRegistration playerInterrupter;
    Object backgroundSyncRegistration = new Object();

    /**
     * Calls that repeat the current state return at once, so dialing followed by an incoming call
     * registers only once. In this class the service is switched off in dial's error path and in
     * stopApp.
     */
    public void setBackgroundPlayerInterrupterActive(boolean active) {
        synchronized (backgroundSyncRegistration) {
            if ((playerInterrupter != null) == active)
                return;
            if (active)
                playerInterrupter = bc.registerService(BackgroundPlayerInterrupter.class.getName(), this, null);
            else {
                playerInterrupter.unregister();
                playerInterrupter = null;
            }
        }
    }

} // class TelephoneApplicationImpl
