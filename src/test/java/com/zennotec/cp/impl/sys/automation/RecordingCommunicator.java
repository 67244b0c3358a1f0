package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;

import java.util.Vector;

/**
 * Data-point communicator of a test application: its data points DP1..DP9 exist, and every value
 * sent to the bus is recorded as "dpId=value" instead.
 */
class RecordingCommunicator extends DPCommunicator {

  final Vector<String> sent = new Vector<String>();
  private ConfigNode config = new ConfigNode();

  RecordingCommunicator(String appType) {
    super(appType, 1);
    config.setName(appType);
    ConfigNode dps = AutomationTest.node("DATA_POINTS");
    // The bound is exclusive, so this adds nine nodes, DP1 through DP9.
    for (int i = 1; i < 10; i++) {
      dps.addChild(AutomationTest.node("DP" + i));
    }
    config.addChild(dps);
  }

  public ConfigNode getConfig() {
    return config;
  }

  public void handleRequest(int dpId, Object value) {
  }

  public void sendRequest(int dpId, Object data) {
    // The list is a Vector so that sendRequest can add from another thread while waitSent reads,
    // both under the Vector's lock.
    sent.add(dpId + "=" + data);
  }

  /**
   * A value of the data point arrives from the bus (what handleGroupValue hands on).
   */
  void arrive(int dpId, Object value) {
    getDPListener().handleRequest(dpId, value);
  }

  /**
   * Waits up to five seconds for the value to be sent.
   */
  boolean waitSent(String dpValue) throws InterruptedException {
    // 50 checks, 100 ms apart, give the five seconds. The last contains also catches a value that
    // arrives during the final sleep.
    for (int i = 0; i < 50 && !sent.contains(dpValue); i++) {
      Thread.sleep(100);
    }
    return sent.contains(dpValue);
  }
}
