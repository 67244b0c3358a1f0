/*
 * Tests the baby minder's alarm path across panels. In the first test, a second panel process is
 * started on its own folder, named, and made the receiver of a minder created in this JVM. That
 * process is then restarted, and it must still report the alarm triggered by a loud sound file
 * written where this panel's microphone reads. In the second test, this JVM's own panel is the
 * receiver, and the alarm arrives as an incoming-call event taken from a queue. Both tests delete
 * the minder and the sound file afterwards.
 */
package com.zennotec.cp.app.babyminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.impl.sys.bc.BcPanels;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.launcher.RestartTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import test.bje.cp.tool.ConfigToolTest;

/**
 * The baby minder (026, CP-BABY): its server monitors the microphone and alarms the receivers of
 * its configuration over the panel broadcast; here the panel is its own receiver.
 */
public class BabyMinderTest {

  /**
   * Collects the receiver process's output; logs searches it for expected lines.
   */
  private final StringBuffer log = new StringBuffer();
  private Process receiver;

  /** The program as its own process on the folder, on the broadcast of the panel started in this JVM. */
  private PrintStream start(File run) throws Exception {
    // Binding to port 0 lets the system pick an unused port, which is freed for the receiver
    // process to take.
    ServerSocket free = new ServerSocket(0);
    free.close();
    // The receiver gets the same broadcast port as this JVM, 45600 unless bje.cp.bs.port is set,
    // so both panels hear each other.
    receiver = RestartTest.program(run, free.getLocalPort(), log, "-Dbje.cp.bs.port=" + Integer.getInteger("bje.cp.bs.port", 45600),
        "-Dbje.cp.babyminder.debug=CLIENT_LEVEL");
    assertTrue("the receiving panel starts", logs("Control panel started"));
    return new PrintStream(receiver.getOutputStream(), true);
  }

  /** Whether the receiving panel's output holds the text within a minute. */
  private boolean logs(String text) throws InterruptedException {
    // 600 rounds of 100 ms make the one-minute limit.
    for (int i = 0; i < 600 && log.indexOf(text) < 0; i++) {
      Thread.sleep(100);
    }
    return log.indexOf(text) >= 0;
  }

  /** A loud sound (8 bit, 8 kHz, 93% of full scale) in the microphone of the panel in this JVM. */
  private static File loudSound() throws Exception {
    File microphone = new File(Launcher.getRunDir(), "dev/snd/capture.wav");
    byte[] loud = new byte[8000];
    // A square wave switching every 20 samples: a 40-sample period at 8 kHz is 200 Hz, and 120 of
    // a signed 8-bit peak of 128 is about 93% of full scale. 8000 samples last one second.
    for (int i = 0; i < loud.length; i++) {
      loud[i] = (byte) ((i / 20) % 2 == 0 ? 120 : -120);
    }
    microphone.getParentFile().mkdirs();
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(loud), new AudioFormat(8000f, 8, 1, true, false), loud.length),
        AudioFileFormat.Type.WAVE, microphone);
    return microphone;
  }

  @Test
  public void aReceivingPanelRestartedStillGetsTheAlarm() throws Exception {
    BcPanels.manager();
    // The process id makes the receiver's name differ between runs.
    String name = "receiver-" + ProcessHandle.current().pid();
    File run = new File("target/run-receiver").getAbsoluteFile();
    if (run.exists()) {
      // Reverse order deletes files before their directories, so each directory is empty when it
      // is removed.
      Files.walk(run.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
    File microphone = null;
    try {
      start(run).println("bje update CP-UPNP -1 -f " + ConfigToolTest.file("receiver.xml", "<config name='CP-UPNP'>"
          + "<property key='FRIENDLY_NAME' value='" + name + "' type='string'/></config>"));
      assertTrue(logs("updated."));
      // Creating the minder with the receiver's name makes the receiver subscribe, which the next
      // check waits for.
      assertTrue(Panel.command("bje create CP-BABY -1 -f " + ConfigToolTest.file("baby.xml", "<config name='CP-BABY'>"
          + "<property key='MIC_LEVEL' value='50' type='byte'/><property key='$RECEIVER_COUNT' value='1' type='byte'/>"
          + "<property key='$RECEIVER0_NAME' value='" + name + "' type='string'/></config>")).contains("create."));
      assertTrue(logs("subscribed me as a baby minder client"));
      receiver.destroy();
      // Waiting for the exit ensures the process has ended before the same folder is started
      // again.
      receiver.waitFor();

      start(run);
      microphone = loudSound();
      assertTrue("the restarted receiving panel got the alarm", logs("triggered event"));
    } finally {
      if (microphone != null) {
        microphone.delete();
      }
      receiver.destroy();
      Panel.command("bje delete CP-BABY -1");
    }
  }

  @Test
  public void aLoudSoundAtTheServerAlarmsTheReceivingPanel() throws Exception {
    BcPanels.manager();
    final BlockingQueue<Event> calls = new LinkedBlockingQueue<Event>();
    Hashtable<String, Object> topics = new Hashtable<String, Object>();
    topics.put("event.topics", "bje/cp/phone/incomingcall");
    // The handler only queues each event, so the test thread can wait for it with a time limit.
    ServiceRegistration reg = Panel.context().registerService(EventHandler.class.getName(), (EventHandler) calls::add, topics);
    File microphone = null;
    try {
      assertTrue(Panel.command("bje create CP-BABY -1 -f " + ConfigToolTest.file("baby.xml", "<config name='CP-BABY'>"
          + "<property key='MIC_LEVEL' value='50' type='byte'/><property key='$RECEIVER_COUNT' value='1' type='byte'/>"
          + "<property key='$RECEIVER0_NAME' value='" + BcPanels.PANEL_NAME + "' type='string'/></config>")).contains("create."));
      microphone = loudSound();
      Event call = calls.poll(15, TimeUnit.SECONDS); // the monitor samples every 5 s
      assertNotNull("the receiving panel got the alarm", call);
      // The event's application.type shows it came from the baby minder rather than from another
      // caller.
      assertEquals("CP-BABY", call.getProperty("application.type"));
    } finally {
      if (microphone != null) {
        microphone.delete();
      }
      reg.unregister();
      Panel.command("bje delete CP-BABY -1");
    }
  }
}
