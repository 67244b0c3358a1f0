package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.impl.sys.automation.Logger;
import com.zennotec.cp.sys.automation.InTypeConverter;
import com.zennotec.cp.sys.automation.OutTypeConverter;
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.automation.logic.LogicScheme;
import com.zennotec.cp.sys.automation.logic.TypeConverter;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.command.CommandProvider;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Logic command provider. Keeps the logic schemes by application id,
 * feeds them with incoming events and executes the commands they produce
 * through the registered command providers.
 */
public class LogicCommandProviderImpl implements LogicCommandProvider {

  /**
   * Switch on or off heavy debug messages.
   * Set by the system property <code>automation.logic.debug</code>.
   */
  public static final boolean DEBUG
    = Boolean.getBoolean("automation.logic.debug");

  protected BundleContext bc;

  /**
   * Converter of the logic data values (DataImpl) from and to their raw KNX bytes.
   */
  private static final TypeConverter typeConverter = new KNXTypeConverter();

  /**
   * Registration object for logic command provider.
   */
  private ServiceRegistration lcpReg;

  /**
   * Logic schemes by application id.
   */
  private Hashtable config;
  private InTypeConverter inConverter;
  private OutTypeConverter outConverter;
  private Logger logger;
  private LogicTracerFactoryImpl logicTracerFactory;

  /**
   * Overflow behaviour of engine's incoming queue.
   * @see #setOverflowBehaviour(Number)
   */
  private int overflowBhvr = 2;

  /**
   * Number of elements to remove on queue overflow.
   * @see #setElementsToRemove(Number)
   */
  private int elementsToRemove = 30;

  /**
   * Size of engine's incoming queue.
   * @see #setQueueSize(Number)
   */
  private long timeoutPlaceholderUnused;

  private int queueSize = 100;

  /**
   * See {@link #setTimeOut(Number)}.
   * @see #getTimeOut()
   */
  private long timeout = 200;

  /**
   * Creates the provider, its logger and tracer factory and registers it
   * as logic command provider, command provider and event handler.
   * @param bc Bundle context.
   * @param inTC      TypeConverter object for incoming values.
   * @param outTC     TypeConverter object for outgoing values.
   */
  public LogicCommandProviderImpl(BundleContext bc, InTypeConverter inTC,
      OutTypeConverter outTC) {
    this.bc = bc;
    this.inConverter = inTC;
    this.outConverter = outTC;

    logger = new Logger(bc);
    logicTracerFactory = new LogicTracerFactoryImpl();
    logicTracerFactory.register(bc);
    config = new Hashtable();

    //Register the command provider..
    Dictionary props = new Hashtable(5);
    // Command events are routed to this provider by command_type LOGIC; the topics below must
    // match the strings tested in handleEvent.
    props.put("command_type", "LOGIC");
    props.put("event.topics", new String[] {
      "com/zalnoren/mbs/automation/command/LOGIC",
      "com/zalnoren/mbs/automation/command/OVERFLOW",
      "com/zalnoren/mbs/automation/command/ERROR"
	});
    lcpReg = bc.registerService(
      //publish the service implementin this interface
      new String[] {
        LogicCommandProvider.class.getName(),
        CommandProvider.class.getName(),
        EventHandler.class.getName()
      },
      this,
      props);
  }

  /**
   * Returns the type converter for the incoming values.
   */
  public InTypeConverter getInTypeConverter() {
    return inConverter;
  }

  /**
   * Returns the type converter for the outgoing values.
   */
  public OutTypeConverter getOutTypeConverter() {
    return outConverter;
  }

  /**
   * Returns the converter of the logic data values.
   */
  public static TypeConverter getTypeConverter() {
    return typeConverter;
  }

  protected LogicTracerFactoryImpl getLogicTracerFactory() {
    return logicTracerFactory;
  }

  /**
   * Releases all logic schemes, the logger and the tracer factory and
   * unregisters the service.
   */
  public void release() {
    // Each removeConfig call below also removes an entry from config while the enumeration is
    // still running.
    Enumeration e = config.keys();
    while(e.hasMoreElements()) {
      String appUniqName = (String) e.nextElement();
      removeConfig(appUniqName);
    }

    if (logger != null) {
      logger.close();//release resources, held by the Logger
      logger = null;
    }

    if (logicTracerFactory != null) {
      logicTracerFactory.close();
      logicTracerFactory.unregister();
      logicTracerFactory = null;
    }

    config.clear();
    // Throws NullPointerException if release is called a second time, because lcpReg is set to
    // null here.
    lcpReg.unregister();
    lcpReg = null;
    bc = null;
    inConverter = null;
  }

  /**
   * Handles LOGIC events by passing their value to the logic scheme, and
   * OVERFLOW and ERROR events by reporting them to the logic scheme named
   * in the command id.
   */
  public void handleEvent(Event event) {
    final String topic = event.getTopic();
    if (topic.equals("com/zalnoren/mbs/automation/command/LOGIC")) {
      String cmd = (String) event.getProperty("command_id");
      Object propValue = event.getProperty("value");

      if (DEBUG) {
        System.out.println("[handleEvent] ");
        System.out.println("[handleEvent] commandId = " + cmd + " ; data = " + propValue);
        System.out.println("[handleEvent] ");
      }
      try {
        // Failures are printed and swallowed, so one bad command does not stop event delivery.
        runCommand(cmd, propValue);
      }
      catch (Exception excep) {
        excep.printStackTrace();
      }
    }
    else if (topic.equals("com/zalnoren/mbs/automation/command/OVERFLOW")) {
      String cmd = (String) event.getProperty("command_id");
      // The text before the first '$' is the application id; a command id with no '$' is ignored,
      // and a missing command_id property throws NullPointerException.
      int i = cmd.indexOf("$");
      if (i != -1) {
        LogicSchemeImpl ls = (LogicSchemeImpl) getLogicScheme(cmd.substring(0, i));
        if (ls != null) {
          ls.addOverflow(cmd);
        }
      }
    }
    else if (topic.equals("com/zalnoren/mbs/automation/command/ERROR")) {
      String cmd = (String) event.getProperty("command_id");
      int i = cmd.indexOf("$");
      if (i != -1) {
        LogicSchemeImpl ls = (LogicSchemeImpl) getLogicScheme(cmd.substring(0, i));
        if (ls != null) {
          ls.addError(cmd);
        }
      }
    }
  }

  /**
   * Not used.
   */
  public int getTimeFactor() { return 0;}

  /**
   * Release and remove the logic scheme with application id =
   * <code>appUniqueId</code>, if there is one.
   */
  public void removeConfig(final String appUniqueId) {
    LogicSchemeImpl ls = (LogicSchemeImpl) getLogicScheme(appUniqueId);
    if (ls != null) {
      ls.release();
      // Schemes that are not present are skipped, so removing an unknown id does nothing.
      config.remove(appUniqueId);
    }
  }

  /**
   * Replace the logic scheme associated with the ID
   * <code>appUniqueId</code> by one parsed from <code>cn</code>.
   * @param cn Configuration of the logic scheme; its name must be LOGIC.
   * @param appUniqueId Application id of the logic scheme.
   */
  public void setConfig(final ConfigNode cn, final String appUniqueId) {

    // The name of the root config node of the logic diagram MUST be LOGIC.
    if (!cn.getName().equals("LOGIC")) {
      throw new IllegalArgumentException(
        "The name of the ROOT congig node of the logic diagram "
                                 + "MUST be: LOGIC, NOT " + cn.getName());
    }

    // The old scheme is released before parsing, so if parse throws, the id is left with no
    // scheme.
    removeConfig(appUniqueId);

    LogicScheme logicScheme = parse(cn, appUniqueId);

    // A config with no children removes the old scheme and stores nothing.
    if (logicScheme != null) {
      config.put(appUniqueId, logicScheme);
    }
  }

  /**
   * Create logic scheme from the logic config tree: one function per child
   * node, then the levels are calculated and the scheme is activated.
   * @param logicCN  Config tree for the logic scheme.
   * @param appUniqId The application id for the logic config.
   *
   * @return The logic scheme, or <code>null</code> if the config has no
   *         children.
   */
  private LogicScheme parse(ConfigNode logicCN, String appUniqId) {
    LogicSchemeImpl logicScheme = null;
    int count = logicCN.getChildrenCount();
    if (count > 0) {
      logicScheme = new LogicSchemeImpl(appUniqId, this, count);
      for (int i = 0 ; i < count; i++)   {
        ConfigNode funCN = logicCN.getChildAt(i);
        FunctionImpl f = FunctionImpl.createFunction(funCN, logicScheme);
        logicScheme.addFunction(f);
      }

      // Levels can only be worked out after every function has been added, and before activation.
      logicScheme.calcLevels();

      logicScheme.setActive(true);
    }

    return logicScheme;
  }

  /**
   * Not supported.
   */
  public void setTimeFactor(final int f) { }

  /**
   * Always 0.
   */
  public long getExecutionTime(String commandId) { return 0; }

  /**
   * Not suported. Returns always <code>null</code>
   */
  public String[] listCommandIDs() { return null; }

  /**
   * Must not be called.
   * @throws IllegalArgumentException allways.
   */
  public void runCommand(final String cmd) throws Exception {
    throw new IllegalArgumentException
      ("Use the runCommand(String cmd, Object o) method, where the second argument is the Data object containing info from event fired by the DPCondition provider.");
  }

  /**
   * Pass the value to the logic scheme named in <code>commandId</code>.
   * @param commandId -- id of the command, should be in the form AppUniqId$eventId
   * @param o -- data object with the new value.
   */
  public void runCommand(String commandId, Object  o) throws Exception {
    int i = commandId.indexOf('$');
    if (i == -1)
      throw new IllegalArgumentException("Command id " + commandId +
                                         " has not '$' separator." +
                                         "                               It MUST be in form AppUniqId$eventId");

    String app = commandId.substring(0, i);
    // Example: "app1$ev7" gives app "app1" and eventId "$ev7"; the '$' stays so the id can be
    // added back to the app id later.
    String eventId = commandId.substring(i);//including '$'

    LogicScheme ls = getLogicScheme(app);
    if (ls!= null) {
      ls.addValue(eventId, o);
    }//else already released!
  }

  /**
   * Returns the logic scheme with the given application id, or
   * <code>null</code>.
   */
  public LogicScheme getLogicScheme(final String appId) {
    return (LogicScheme) config.get(appId);
  }


  /**
   * Executes the commands given in <code>cmdInfo</code>.
   * @param cmdInfo Description of the command -- a comma separated list of
   * commands, each executed with the value of <code>cmdInfo</code>.
   * @param appId The application id of the logic scheme.
   */
  public void executeCommand(LogicCommandInfoImpl cmdInfo, String appId) {
    final String command = cmdInfo.getCommand();
    final Object  value = cmdInfo.getValue();

    // Empty items are skipped by the tokenizer, so "a,,b" runs a and b; spaces are not trimmed.
    final StringTokenizer st = new StringTokenizer(command, ",");//inner item delim
    while (st.hasMoreTokens()) {
      String cmdId = st.nextToken();
      executeCommand(cmdId, appId, value);
    }
  }

  public void executeCommand(String command, String appId, Object value) {
    // Examples: "DP_COMMAND:x" gives type DP_COMMAND and id "x"; "$DP5" with appId "app1" gives
    // type DP_COMMAND and id "app1$DP5".
    int idx = command.indexOf(':');

    String cmdProviderType;//DP_COMMAND, IP_COMMAND, etc.
    String cmdProviderId;

    if (idx == -1) {//try to define the command provider type
      //by parsing the prefix.
      if (command.startsWith("$DP"))
        cmdProviderType = "DP_COMMAND";
      else if (command.startsWith("$IP") || command.startsWith("$UDP") ||
               command.startsWith("$TCP")) {
        cmdProviderType = "IP_COMMAND";
      }
      else
        throw new IllegalArgumentException ("The command " + command +
                           " is not of supported command providers!");

      cmdProviderId = appId + command;
    }
    else {
      cmdProviderType = command.substring(0, idx);
      cmdProviderId = command.substring(idx + 1);
    }

    ServiceReference refs[];
    try {
      // The LDAP filter is built from the raw type text, so a type containing filter characters
      // makes getServiceReferences throw, and that error is only printed.
      refs = bc.getServiceReferences(CommandProvider.class.getName(),
                                     "(command_type=" + cmdProviderType + ")");
      if (refs == null)
        throw new Exception("The command provider of type: " +
                            cmdProviderType + " doesn't exist!");
      // Every matching provider runs the command. An exception in one stops the rest, and that
      // provider's ungetService is skipped.
      for (int i = 0; i < refs.length; i++) {
        CommandProvider cp = (CommandProvider) bc.getService(refs[i]);
        cp.runCommand(cmdProviderId, value);
        bc.ungetService(refs[i]);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public Enumeration getLogicSchemeEnumeration() {
    return config.elements();
  }

  /**
   * Overflow behaviour of engine's incoming queue.
   * @see #setOverflowBehaviour(Number)
   */
  public int getOverflowBehaviour() {
    return overflowBhvr;
  }

  /**
   * Size of engine's incoming queue.
   */
  public int getQueueSize() {
    return queueSize;
  }

  public int getElementsToRemove() {
    return elementsToRemove;
  }


  /**
   * Overflow behaviour of engine's incoming queue. The default value is 2.
   * @param overflowBhvr The behaviour, or <code>null</code> for the default.
   * @see #getOverflowBehaviour
   */
  public void setOverflowBehaviour(final Number overflowBhvr) {
    // A fractional Number is truncated by intValue; null restores the default.
    this.overflowBhvr = overflowBhvr != null ?
      overflowBhvr.intValue() : 2;
  }

  /**
   * Queue size of engine's incoming queues
   */
  public void setQueueSize(final Number queueSize) {
    this.queueSize = queueSize != null ? queueSize.intValue() : 100;
  }

  /**
   * Set the number of elements to remove, when the queue encounters overflow.
   */
  public void setElementsToRemove(final Number elementsToRemove) {
    this.elementsToRemove = elementsToRemove != null ?
      elementsToRemove.intValue() : 30;
  }

  /**
   * Set the <code>timeout</code> property; <code>null</code> sets 50.
   *
   * @param timeOut New timeOut value.
   */
  public void setTimeOut(final Number timeOut) {
    // Null gives 50 here, while the field starts at 200, so resetting with null does not restore
    // the starting value.
    timeout = timeOut != null ? timeOut.longValue() : 50;
  }

  public long getTimeOut() { return timeout; }
}
