package com.zennotec.cp.app.energy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.energy.impl.EnergyWrapper;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The energy application (CP-ENERGY, 009) as the launcher starts it: its service, its console
 * group energy and the smart-meter core (036) reading the meter through the M.U.C.
 */
public class EnergyTest {

  /**
   * Listens on loopback only, on a port chosen at bind time and passed to the configuration as
   * MUC_PORT.
   */
  private ServerSocket muc;

  /** The one connection on which the M.U.C. answers the panel. */
  private Socket back;

  @After
  public void delete() throws Exception {
    // Deleting the application lets the next run create it anew. Closing the server socket ends
    // the accept loop through its exception.
    Panel.service(ApplicationManager.class).deleteApplication("CP-ENERGY", -1);
    if (muc != null) {
      muc.close();
    }
    if (back != null) {
      back.close();
    }
  }

  /**
   * The loopback M.U.C. (the meter's gateway, a device): it takes the zero-terminated SQI requests
   * and answers each on the panel's own SQI port, as the requests name it: the time for TIMER on,
   * the meter's momentary power 1.5 kW and counter 1234.5 kWh for LAST, and the counter 1200 kWh
   * at the start of any range for RANGE.
   */
  private int startMuc() throws Exception {
    muc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      try {
        while (true) {
          Socket s = muc.accept();
          new Thread(() -> {
            try (InputStream in = s.getInputStream()) {
              StringBuilder request = new StringBuilder();
              // Requests end with a zero byte; the bytes are gathered until one arrives. End of
              // stream ends the loop.
              for (int c; (c = in.read()) >= 0; ) {
                if (c != 0) {
                  request.append((char) c);
                  continue;
                }
                // Fields are split on ':'. Field 0 is the command and field 2 is echoed back.
                // TIMER reads fields 5 to 7; the others read field 6 or 7, and RANGE also reads
                // fields 8 and 11. A shorter request throws and ends this connection's thread.
                String[] f = request.toString().split(":");
                request.setLength(0);
                // In seconds, as the replies carry it.
                long now = System.currentTimeMillis() / 1000;
                String reply = null;
                if (f[0].equals("TIMER") && f[7].equals("on")) {
                  reply = "TIME:1:" + f[2] + ":" + now;
                } else if (f[0].equals("LAST")) {
                  // 1500 is the momentary 1.5 kW, and 1234500 is the counter, 1234.5 kWh.
                  reply = "DATA:1:" + f[2] + ":" + now + ";1000F0700FF,27,0,sint64,1500;100010801FF,30,0,sint64,1234500";
                } else if (f[0].equals("RANGE")) {
                  // Echoes the range start (field 8) and the code (field 11) with the counter
                  // 1200000, that is 1200 kWh.
                  reply = "DATA:1:" + f[2] + ":" + f[8] + ";" + f[11] + ",30,0,sint64,1200000";
                }
                if (reply != null) {
                  // all answers go in order over one connection to the panel, as the panel reads them
                  if (back == null) {
                    // TIMER names the panel's host and port in fields 5 and 6, the other requests
                    // in fields 6 and 7.
                    back = new Socket(f[f[0].equals("TIMER") ? 5 : 6], Integer.parseInt(f[f[0].equals("TIMER") ? 6 : 7]));
                  }
                  OutputStream out = back.getOutputStream();
                  // Each reply is ASCII and zero-terminated, like the requests.
                  out.write((reply + "\0").getBytes("US-ASCII"));
                  out.flush();
                }
              }
            } catch (Exception e) {
              // the panel closed the connection
            }
          }).start();
        }
      } catch (Exception e) {
        // closed after the test
      }
    });
    // A daemon thread, so the blocked accept does not keep the JVM running.
    t.setDaemon(true);
    t.start();
    return muc.getLocalPort();
  }

  @Test
  public void theConsoleGroupReachesTheEnergyServiceAndTheCoreReadsTheMeter() throws Exception {
    // As in Gui.start, the program is started before any service is looked up.
    Panel.context();
    ConfigNode config = AlarmClockTest.node("CP-ENERGY", "MUC_IP", "127.0.0.1", "MUC_PORT", Integer.valueOf(startMuc()),
        "$DP1_DATATYPE", Byte.valueOf((byte) 9), "$DP1_DEC_PLACES", Byte.valueOf((byte) 2));
    config.addChild(AlarmClockTest.node("METER1", "METER_ACTIVE", Boolean.TRUE, "METER_ID", "1ESY1160", "METER_RATE_1", Double.valueOf(0.25)));
    ConfigNode dps = AlarmClockTest.node("DATA_POINTS");
    dps.addChild(AlarmClockTest.node("DP1", "$ADDR0", "knx://9/1/1", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    config.addChild(dps);
    ConfigDBUtils.saveConfig(new String[] {"CP-ENERGY_-1"}, config);
    // the project's function of data point 1: a 2-byte float
    ServiceReference[] refs = Panel.context().getServiceReferences(CPConfigurable.class.getName(), "(appType=CP-EIB)");
    ConfigNode functions = AlarmClockTest.node("CP-EIB");
    functions.addChild(AlarmClockTest.node("9/1/1", "$TYPE", "UINT16", "$FUNCTION", "9.024", "$NAME", "Energy today"));
    ((CPConfigurable) Panel.context().getService(refs[0])).setConfig(functions);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-ENERGY", -1);
    EnergyWrapper energy = (EnergyWrapper) manager.getApplication("CP-ENERGY", -1);
    // Not connected until the console command below.
    assertFalse(energy.isMucConnected());

    String out = Panel.command("energy connect");
    assertTrue(out, energy.isMucConnected());
    out = Panel.command("energy config CP-ENERGY/METER1/METER_ID");
    assertTrue(out, out.contains("current config value: 1ESY1160"));

    // the core starts its M.U.C. connection 10 s after the service comes; today's consumption
    // (1234.5 - 1200 kWh) goes to data point 1
    for (int i = 0; i < 300 && !out.contains("value: 34.5"); i++) {
      Thread.sleep(100);
      out = Panel.command("energy dp-get 1");
    }
    assertTrue(out, out.contains("value: 34.5"));
  }
}
