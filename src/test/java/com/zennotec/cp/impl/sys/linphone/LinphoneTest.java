package com.zennotec.cp.impl.sys.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zennotec.cp.sys.linphone.SIPService;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.linphone.VoipService;
import com.zennotec.cp.sys.linphone.VoipStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The linphone back end (the linphonec process named by bje.linphone.binaryPath), driven through
 * the "lp" console commands and the SIP service.
 */
public class LinphoneTest {

  private SIPService sip;
  private States states;

  /**
   * Backend and call states go into one queue as "backend N" and "call N" strings; authenticated
   * accounts go in as the account objects.
   */
  static class States implements VoipStateListener, CallStateListener {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    final List<Object> skipped = new ArrayList<Object>();

    public String passwordRequested(VoipAccount account) {
      // Gives no password when one is asked for.
      return null;
    }

    public void accountAuthenticated(VoipAccount account) {
      events.add(account);
    }

    public void authenticationFailed(VoipAccount account) {
    }

    public void messageReceived(String from, String message) {
    }

    public void backendState(int state) {
      events.add("backend " + state);
    }

    public void stateChanged(int newState) {
      events.add("call " + newState);
    }

    public void DTMFReceived(char dtmfId) {
    }

    /** Waits for the event; the others, which listeners may be told in any order, are kept. */
    void await(Object expected) throws InterruptedException {
      // An event that an earlier wait skipped over is taken from the kept ones first.
      if (skipped.remove(expected)) {
        return;
      }
      // The ten seconds bound the whole wait, not each poll; once they are used up the poll
      // returns null and the wait fails.
      long end = System.currentTimeMillis() + 10000;
      Object e;
      while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
        if (e.equals(expected)) {
          return;
        }
        skipped.add(e);
      }
      throw new AssertionError("no " + expected);
    }
  }

  @Before
  public void listen() {
    // registered as a VoipService, which is a SIPService
    sip = (SIPService) Panel.service(VoipService.class);
    states = new States();
    sip.addStateListener(states);
  }

  @After
  public void stopBackEnd() throws Exception {
    // "lp stop" prints nothing when it is accepted; only a running back end is stopped.
    if (sip.isActive()) {
      assertEquals("", Panel.command("lp stop"));
      states.await("backend " + VoipStateListener.STATE_BACK_END_STOPPED);
      // the process's end is handled after the state is told
      Thread.sleep(200);
    }
    assertFalse(sip.isActive());
    sip.removeStateListener(states);
  }

  private void startBackEnd() throws Exception {
    assertEquals("", Panel.command("lp start"));
    states.await("backend " + VoipStateListener.STATE_BACK_END_ACTIVE);
    assertTrue(sip.isActive());
  }

  @Test
  public void startAndStopTheBackEnd() throws Exception {
    startBackEnd();
    assertEquals("", Panel.command("lp stop"));
    states.await("backend " + VoipStateListener.STATE_BACK_END_STOPPED);
    assertFalse(sip.isActive());
  }

  @Test
  public void accountsAreAddedListedRegisteredAndRemoved() throws Exception {
    // The new account is the last in getAccounts, and its index is the id that "lp ac del" takes.
    String added = Panel.command("lp account add sip:127.0.0.1 sip:test-alice@127.0.0.1 secret -u alice -e 600");
    VoipAccount[] accounts = sip.getAccounts();
    int id = accounts.length - 1;
    try {
      assertTrue(added, added.contains("Adding account"));
      assertEquals("sip:test-alice@127.0.0.1", ((SIPAccount) accounts[id]).getSipIdentity());
      assertTrue(Panel.command("lp ac ls").contains("user: alice"));
      startBackEnd();
      // Compared by equals with the account accountAuthenticated hands over.
      states.await(accounts[id]);
      assertTrue(Panel.command("lp ac add sip:127.0.0.1 sip:test-alice@127.0.0.1 x -u alice").contains("Account already exists!"));
    } finally {
      // Deleted even when a check fails, so later tests do not find the account; afterwards the
      // count is back to id.
      assertEquals("", Panel.command("lp ac del " + id));
    }
    assertEquals(id, sip.getAccounts().length);
    assertTrue(Panel.command("lp ac del 99").contains("There is no account with id 99"));
  }

  @Test
  public void callIsEstablishedHeldAndTerminated() throws Exception {
    // With -a bob answers at once, so the call reaches ESTABLISHED without a step here.
    Station bob = new Station("127.0.0.3", "-a");
    startBackEnd();
    String uri = "sip:bob@127.0.0.3:" + bob.port;
    VoipCall call = sip.call(null, uri, states);
    assertEquals(uri, call.getCallerId());
    states.await("call " + CallStateListener.STATE_ESTABLISHED);
    assertEquals("", Panel.command("lp dtmf 12#"));
    bob.await("Receiving tone #");
    assertTrue(Panel.command("lp call sip:carol@127.0.0.1").contains("Cannot initiate new call when there is active one!"));
    assertEquals("", Panel.command("lp hold"));
    assertTrue(Panel.command("lp hold").contains("No active call to hold!"));

    call.terminate();
    states.await("call " + CallStateListener.STATE_TERMINATED);
  }

  @Test
  public void sipPortIsSetAndChecked() throws Exception {
    int port = sip.getSIPPort();
    try {
      assertEquals("", Panel.command("lp port 5070"));
      assertEquals("Current port is 5070.", Panel.command("lp port").trim());
      assertTrue(Panel.command("lp port 70000").contains("The port must be in rage 1 - 65535"));
    } finally {
      // Restores the port the panel had before the test.
      sip.setSIPPort(port);
    }
  }

  @Test
  public void commandsNeedARunningBackEnd() throws Exception {
    // No back end is started in this test, so every command that needs one is refused.
    assertTrue(Panel.command("lp dtmf 1").contains("Backend is not started!"));
    assertTrue(Panel.command("lp nosuch").contains("Unrecognized command: nosuch"));
  }
}
