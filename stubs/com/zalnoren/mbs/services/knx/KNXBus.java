/*
 * Stand-in for the panel's KNX bus driver (the maker's KNX service, com.zalnoren.mbs.services.knx),
 * a device: 008's DPProtocolCommunicator on a bus that exists only here. It keeps the last value of
 * each group address, answers reads from it, and hands each write (and response) to the registered
 * listeners as the bus echoes it: in order, on the bus's own thread. The functions come from the
 * project's CP-EIB configuration, which it keeps as a CPConfigurable (<storage>/configs/
 * CP-EIB_-1.bin): one child per group address ("1/2/3") with "$TYPE" (UINT1 .. MAXDATA),
 * "$FUNCTION" (the DPT, e.g. "5.001"), "$NAME" and "$RELEASED". Each function is also a control
 * unit (state variables "info", "PDU", "value"; action "invoke" writes the value, or the bytes
 * themselves) for "bje ga" and 001's browser, with its meta data in UnitMetaData; it reports each
 * telegram's bytes and value to the control unit administration's callback.
 */
package com.zalnoren.mbs.services.knx;

import com.zennotec.cp.sys.config.BinCPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPConvert;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.dpe.DPProtocolListener;
import com.zennotec.cp.sys.utils.KnxUtil;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

public class KNXBus extends BinCPConfigurable implements DPProtocolCommunicator, Runnable {

  public static final String APP_TYPE = "CP-EIB";
  public static final String CU_TYPE_PREFIX = "com.zalnoren.mbs.services.knx.dpt.";

  /** Telegram kinds, as DPProtocolListener receives them. */
  static final int READ = 0;
  static final int RESPONSE = 64;
  static final int WRITE = 128;

  private BundleContext bc;
  /** group address ("1/2/3") -> last value */
  private Hashtable values = new Hashtable();
  /** listener -> the full addresses ("knx://1/2/3") it follows */
  private Hashtable listeners = new Hashtable();
  private LinkedList telegrams = new LinkedList();
  private Vector unitRegs = new Vector();
  /** group address -> its control unit */
  private Hashtable units = new Hashtable();
  private Thread thread;

  public KNXBus(BundleContext bc) {
    super(APP_TYPE, -1);
    this.bc = bc;
  }

  public void start() {
    thread = new Thread(this, "KNX bus");
    thread.setDaemon(true);
    thread.start();
    configurationUpdated();
  }

  public void stop() {
    Thread t = thread;
    thread = null;
    synchronized (telegrams) {
      telegrams.notifyAll();
    }
    if (t != null) {
      t.interrupt();
    }
    unregisterUnits();
  }

  // the bus

  public void sendGroupValueWrite(String address, byte[] bytes, int priority, Object sender, Object senderInfo) {
    values.put(address, KnxUtil.clone(bytes));
    send(address, bytes, WRITE, priority, sender, senderInfo);
  }

  public void sendGroupValueResponse(String address, byte[] bytes, int priority) {
    values.put(address, KnxUtil.clone(bytes));
    send(address, bytes, RESPONSE, priority, null, null);
  }

  public void sendGroupValueRead(String address, int priority) {
    byte[] value = (byte[]) values.get(address);
    if (value != null) {
      send(address, value, RESPONSE, priority, null, null);
    }
  }

  public byte[] readGroupValue(String address) {
    byte[] value = (byte[]) values.get(strip(address));
    return value == null ? null : KnxUtil.clone(value);
  }

  public byte[] getCurrentGroupValueNoDefault(String address) {
    return readGroupValue(address);
  }

  public byte[] getInitialRawValue(String address) {
    byte[] value = readGroupValue(address);
    if (value == null) {
      String type = getType(address);
      int size = "UINT16".equals(type) ? 2 : "BYTE3".equals(type) ? 3 : "FLOAT".equals(type) ? 4 : "MAXDATA".equals(type) ? 14 : 1;
      value = type == null ? null : new byte[size];
    }
    return value;
  }

  public Dictionary getGroupAddressValues() {
    return (Dictionary) values.clone();
  }

  public void registerDPComunicator(DPProtocolListener l, String[] functionAddresses) {
    listeners.put(l, functionAddresses == null ? new String[0] : functionAddresses);
  }

  public void unregisterDPComunicator(DPProtocolListener l) {
    listeners.remove(l);
  }

  private void send(String address, byte[] bytes, int kind, int priority, Object sender, Object senderInfo) {
    synchronized (telegrams) {
      telegrams.addLast(new Object[] {address, KnxUtil.clone(bytes), new Integer(kind), new Integer(priority), sender, senderInfo});
      telegrams.notifyAll();
    }
  }

  /**
   * The echo: each telegram goes to the listeners that follow its address.
   */
  public void run() {
    while (thread != null) {
      Object[] t;
      synchronized (telegrams) {
        if (telegrams.isEmpty()) {
          try {
            telegrams.wait();
          } catch (InterruptedException e) {
            // stopped
          }
          continue;
        }
        t = (Object[]) telegrams.removeFirst();
      }
      String full = "knx://" + t[0];
      Enumeration en = ((Hashtable) listeners.clone()).keys();
      while (en.hasMoreElements()) {
        DPProtocolListener l = (DPProtocolListener) en.nextElement();
        String[] addresses = (String[]) listeners.get(l);
        for (int i = 0; addresses != null && i < addresses.length; i++) {
          if (full.equals(addresses[i])) {
            try {
              l.handleGroupValue("knx", (String) t[0], KnxUtil.clone((byte[]) t[1]), ((Integer) t[2]).intValue(), t[4], t[5]);
            } catch (Throwable e) {
              e.printStackTrace();
            }
            break;
          }
        }
      }
      GroupAddressUnit unit = (GroupAddressUnit) units.get(t[0]);
      if (unit != null) {
        unit.changed((byte[]) t[1]);
      }
    }
  }

  // the functions of the project

  public String getType(String address) {
    ConfigNode f = getFunctionNode(address);
    return f == null ? null : (String) f.getProperty("$TYPE");
  }

  public String[] getFunctionAddresses() {
    ConfigNode root = getConfig();
    String[] addresses = new String[root == null ? 0 : root.getChildrenCount()];
    for (int i = 0; i < addresses.length; i++) {
      addresses[i] = "knx://" + root.getChildAt(i).getName();
    }
    return addresses;
  }

  public DPFunction getFunction(String address) {
    ConfigNode f = getFunctionNode(address);
    return f == null ? null : toFunction(f);
  }

  public DPFunction[] loadFunctions() {
    return loadFunctions(null);
  }

  /**
   * The functions of the given addresses ("knx://1/2/3" or "1/2/3"), or all when addresses is
   * null; an address the project doesn't have is left out.
   */
  public DPFunction[] loadFunctions(String[] addresses) {
    if (addresses == null) {
      addresses = getFunctionAddresses();
    }
    Vector functions = new Vector(addresses.length);
    for (int i = 0; i < addresses.length; i++) {
      DPFunction f = getFunction(addresses[i]);
      if (f != null) {
        functions.addElement(f);
      }
    }
    DPFunction[] result = new DPFunction[functions.size()];
    functions.copyInto(result);
    return result;
  }

  private ConfigNode getFunctionNode(String address) {
    ConfigNode root = getConfig();
    return root == null || address == null ? null : root.getChild(strip(address));
  }

  private DPFunction toFunction(ConfigNode f) {
    Boolean released = (Boolean) f.getProperty("$RELEASED");
    DPFunction function = new DPFunction((String) f.getProperty("$TYPE"), (String) f.getProperty("$FUNCTION"),
        (String) f.getProperty("$NAME"), f.getName(), released == null || released.booleanValue(), this);
    function.setRaw(readGroupValue(f.getName()));
    return function;
  }

  private static String strip(String address) {
    return address.startsWith("knx://") ? address.substring("knx://".length()) : address;
  }

  /**
   * A new project: its functions become the bus's control units.
   */
  protected void configurationUpdated() {
    unregisterUnits();
    if (thread == null) {
      return;
    }
    DPFunction[] functions = loadFunctions();
    for (int i = 0; i < functions.length; i++) {
      GroupAddressUnit unit = new GroupAddressUnit(strip(functions[i].getAddress()));
      Hashtable props = new Hashtable(3);
      props.put("mbs.control.type", unit.getType());
      props.put("mbs.control.id", unit.getId());
      props.put("mbs.control.version", "1.0");
      units.put(unit.getId(), unit);
      unitRegs.addElement(bc.registerService(ManagedControlUnit.class.getName(), unit, props));
    }
  }

  private void unregisterUnits() {
    for (int i = 0; i < unitRegs.size(); i++) {
      try {
        ((ServiceRegistration) unitRegs.elementAt(i)).unregister();
      } catch (IllegalStateException e) {
        // already gone with the framework
      }
    }
    unitRegs.removeAllElements();
    units.clear();
  }

  /**
   * One group address as a control unit.
   */
  class GroupAddressUnit implements ManagedControlUnit {

    private String address;
    private CUAdminCallback callback;

    GroupAddressUnit(String address) {
      this.address = address;
    }

    public void setControlUnitCallback(CUAdminCallback callback) {
      this.callback = callback;
    }

    /** A telegram on the bus: the new bytes and value go to the administration. */
    void changed(byte[] bytes) {
      DPFunction f = getFunction(address);
      if (callback != null && f != null) {
        f.setRaw(bytes);
        callback.stateVariableChanged(getType(), address, "PDU", bytes);
        callback.stateVariableChanged(getType(), address, "value", f.getCurrentValue());
      }
    }

    public String getId() {
      return address;
    }

    public String getType() {
      return CU_TYPE_PREFIX + KNXBus.this.getType(address);
    }

    public Object queryStateVariable(String varID) throws Exception {
      DPFunction f = getFunction(address);
      if ("info".equals(varID)) {
        return f == null ? null : f.getName();
      } else if ("PDU".equals(varID)) {
        return readGroupValue(address);
      } else if ("value".equals(varID)) {
        return f == null || readGroupValue(address) == null ? null : f.getCurrentValue();
      }
      throw new IllegalArgumentException("GA " + address + " has no variable '" + varID + "'");
    }

    public Object invokeAction(String actionID, Object argument) throws Exception {
      if (!"invoke".equals(actionID)) {
        throw new IllegalArgumentException("GA " + address + " has no action '" + actionID + "'");
      }
      byte[] raw = getInitialRawValue(address);
      ConfigNode conf = new ConfigNode();
      DPFunction f = getFunction(address);
      conf.setProperty("$DP0_DATATYPE", new Byte(f.getDataType()));
      conf.setProperty("$DP0_VALUE_FORMAT", new Byte(f.getValueFormat()));
      if (argument instanceof byte[]) {
        System.arraycopy((byte[]) argument, 0, raw, 0, Math.min(raw.length, ((byte[]) argument).length));
      } else {
        DPConvert.convertToBytes(0, conf, KNXBus.this.getType(address), raw, argument);
      }
      sendGroupValueWrite(address, raw, 3, null, null);
      return null;
    }
  }
}
