package com.zennotec.cp.app.impl.phone;

import static com.zennotec.cp.app.alarmclock.impl.AlarmClockTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.phone.HistoryCall;
import com.zennotec.cp.app.phone.TelephoneAddress;
import com.zennotec.cp.app.phone.TelephoneApplication;
import com.zennotec.cp.app.phone.TelephoneCall;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import org.junit.After;
import org.junit.Test;

/**
 * The telephone (047, CP-PHONE) over the phone application container (137) and the linphone
 * back end (011), with a SIP account on loopback.
 */
public class TelephoneApplicationTest {

  /** CP-PHONE with the account alice at the loopback registrar. */
  public static TelephoneApplication phone() throws Exception {
    Gui.start();
    ConfigDBUtils.saveConfig(new String[] {"CP-PHONE_-1"},
        node("CP-PHONE", "SIP_REGISTRY", "127.0.0.1", "SIP_ID", "alice", "SIP_PASSWORD", "secret"));
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-PHONE", -1);
    return (TelephoneApplication) manager.getApplication("CP-PHONE", -1);
  }

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-PHONE", -1);
  }

  @Test
  public void aDialledNumberIsCalledAndKeptInTheHistory() throws Exception {
    final TelephoneApplication phone = phone();
    final TelephoneAddress bob = new TelephoneAddress("Bob", "sip:bob@127.0.0.1");
    final TelephoneCall[] call = new TelephoneCall[1];
    // the back end starts once the container has the account
    assertTrue("the number is dialled", Gui.waitFor(() -> {
      try {
        call[0] = phone.dial(bob);
      } catch (Exception e) {
        return false;
      }
      return call[0] != null;
    }));
    assertEquals("sip:bob@127.0.0.1", phone.getLastDialedNumber());
    assertEquals(bob, phone.getHistory()[0].getAddress());
    assertEquals(HistoryCall.STATUS_OUTGOING, phone.getHistory()[0].callStatus);
    call[0].terminate();
    assertTrue(phone.getActiveCall() == null);
  }
}
