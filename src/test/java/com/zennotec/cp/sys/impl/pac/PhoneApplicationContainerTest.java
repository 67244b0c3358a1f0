package com.zennotec.cp.sys.impl.pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.impl.sys.linphone.Station;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.linphone.VoipService;
import com.zennotec.cp.sys.pac.PhoneApplication;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The phone application container: phone applications share the linphone back end, which runs
 * while any of them is registered.
 */
public class PhoneApplicationContainerTest {

  static class App implements PhoneApplication, CallStateListener {
    /**
     * The account the container obtains through getVoipAccount; passwordRequested answers with the
     * same password.
     */
    final VoipAccount account = new SIPAccount("sip:127.0.0.1", "sip:pac-test@127.0.0.1", null, "secret", "pac-test", null, 600);
    final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();

    public boolean handleIncomingCall(String callerId) {
      return false;
    }

    public void incomingCall(VoipCall call) {
    }

    public VoipAccount getVoipAccount() {
      return account;
    }

    public String passwordRequested(VoipAccount account) {
      return "secret";
    }

    public void accountAuthenticated(VoipAccount account) {
    }

    public void authenticationFailed(VoipAccount account) {
    }

    public boolean isIncomingCallMessage(String sender, String message) {
      return false;
    }

    public boolean messageReceived(String sender, String message) {
      return false;
    }

    public void stateChanged(int newState) {
      states.add(Integer.valueOf(newState));
    }

    public void DTMFReceived(char dtmfId) {
    }

    /**
     * States that do not match are discarded; the wait is 10 seconds in all, after which an
     * AssertionError names the missing state.
     */
    void await(int state) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      Integer s;
      while ((s = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
        if (s.intValue() == state) {
          return;
        }
      }
      throw new AssertionError("no call state " + state);
    }
  }

  @Test
  public void aRegisteredApplicationRunsTheBackEndAndCalls() throws Exception {
    // registered once the framework has started
    ServiceTracker tracker = new ServiceTracker(Panel.context(), PhoneApplicationContainer.class.getName(), null);
    // waitForService blocks up to 10 seconds and returns null on timeout, which the assertNotNull
    // below reports; the tracker is closed, but the container it found is kept.
    tracker.open();
    PhoneApplicationContainer container = (PhoneApplicationContainer) tracker.waitForService(10000);
    tracker.close();
    VoipService voip = Panel.service(VoipService.class);
    assertNotNull(container);
    App app = new App();
    Station bob = new Station("127.0.0.3", "-a");
    // Registering the application must start the back end, so voip.isActive() is checked right
    // after.
    PhoneApplicationContext context = container.registerPhoneApplication("PAC-TEST", app, null);
    try {
      assertTrue(voip.isActive());
      VoipCall call = context.call("sip:bob@127.0.0.3:" + bob.port, app);
      assertNotNull(call);
      app.await(CallStateListener.STATE_ESTABLISHED);
      call.terminate();
      app.await(CallStateListener.STATE_TERMINATED);
    } finally {
      // The application is unregistered under the same name in finally, so the back end is
      // released even when an assertion fails; with no application left, the service must be
      // inactive.
      container.unregister("PAC-TEST");
    }
    assertFalse(voip.isActive());
  }

  @Test
  public void theDogRefusesAFifthRestartWithinThePeriod() {
    // With a 60-second period, five launches are allowed in a row and the sixth check fails; reset
    // clears the count.
    VoipDog dog = new VoipDog(60000L);
    for (int i = 0; i < 5; i++) {
      assertTrue(dog.canLaunchVoip());
      dog.voipLaunched();
    }
    assertFalse(dog.canLaunchVoip());
    dog.reset();
    assertTrue(dog.canLaunchVoip());
  }

  @Test
  public void theDogAllowsRestartsSpreadOverMoreThanThePeriod() throws Exception {
    VoipDog dog = new VoipDog(100L);
    for (int i = 0; i < 5; i++) {
      dog.voipLaunched();
    }
    // After 150 ms all five launches lie outside the 100 ms period, so a launch is allowed again.
    Thread.sleep(150);
    assertTrue(dog.canLaunchVoip());
  }
}
