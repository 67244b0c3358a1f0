package com.zennotec.cp.app.babyminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.impl.sys.bc.BcPanels;
import com.zennotec.cp.launcher.Launcher;
import com.zennotec.cp.launcher.Panel;

import java.io.ByteArrayInputStream;
import java.io.File;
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

  @Test
  public void aLoudSoundAtTheServerAlarmsTheReceivingPanel() throws Exception {
    BcPanels.manager();
    final BlockingQueue<Event> calls = new LinkedBlockingQueue<Event>();
    Hashtable<String, Object> topics = new Hashtable<String, Object>();
    topics.put("event.topics", "bje/cp/phone/incomingcall");
    ServiceRegistration reg = Panel.context().registerService(EventHandler.class.getName(), (EventHandler) calls::add, topics);
    File microphone = new File(Launcher.getRunDir(), "dev/snd/capture.wav");
    try {
      assertTrue(Panel.command("bje create CP-BABY -1 -f " + ConfigToolTest.file("baby.xml", "<config name='CP-BABY'>"
          + "<property key='MIC_LEVEL' value='50' type='byte'/><property key='$RECEIVER_COUNT' value='1' type='byte'/>"
          + "<property key='$RECEIVER0_NAME' value='" + BcPanels.PANEL_NAME + "' type='string'/></config>")).contains("create."));
      // the microphone takes in a loud sound (8 bit, 8 kHz, 93% of full scale)
      byte[] loud = new byte[8000];
      for (int i = 0; i < loud.length; i++) {
        loud[i] = (byte) ((i / 20) % 2 == 0 ? 120 : -120);
      }
      microphone.getParentFile().mkdirs();
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(loud), new AudioFormat(8000f, 8, 1, true, false), loud.length),
          AudioFileFormat.Type.WAVE, microphone);
      Event call = calls.poll(15, TimeUnit.SECONDS); // the monitor samples every 5 s
      assertNotNull("the receiving panel got the alarm", call);
      assertEquals("CP-BABY", call.getProperty("application.type"));
    } finally {
      microphone.delete();
      reg.unregister();
      Panel.command("bje delete CP-BABY -1");
    }
  }
}
