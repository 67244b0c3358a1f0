package com.zennotec.cp.impl.gui.voicemsg.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.app.voicemsg.VoiceMessageListener;
import com.zennotec.cp.impl.app.guimodel.ApplicationContextImpl;
import com.zennotec.cp.impl.gui.voicemsg.VoiceMessageApplicatioGUI;
import com.zennotec.cp.impl.gui.voicemsg.view.browser.AddressantNode;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.TreeNode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The voice messages (CP-VOICEMSG): 057's service records, stores and plays a message through
 * VoiceMessageControl, and 127's Qt screen lists it under its addressant.
 */
public class VoiceMessageTest {

  private ApplicationService app;

  @After
  public void stop() {
    if (app != null) {
      app.internalStopApp();
      app.internalDeleteApp();
    }
  }

  private ApplicationGUIFactory factory() throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(ApplicationGUIFactory.class.getName(), null);
    for (int i = 0; i < refs.length; i++) {
      Object f = Panel.context().getService(refs[i]);
      if (f instanceof com.zennotec.cp.impl.gui.voicemsg.Activator) {
        return (ApplicationGUIFactory) f;
      }
    }
    throw new AssertionError("no CP-VOICEMSG screen");
  }

  @Test
  public void aRecordedMessageIsStoredPlayedAndListed() throws Exception {
    Panel.context();
    app = AlarmClockTest.create("CP-VOICEMSG", 1, AlarmClockTest.node("CP-VOICEMSG",
        "$RECIPIENT_COUNT", Byte.valueOf((byte) 2), "$RECIPIENT0_NAME", "Anna", "$RECIPIENT1_NAME", "Ben"));
    final VoiceMessageControl control = (VoiceMessageControl) app;
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    control.addListener(new VoiceMessageListener() {
      public void recordingStarted() {
        events.add("recordingStarted");
      }
      public void recordingEnded(VoiceMessage recordedMessage) {
        events.add("recordingEnded");
      }
      public void recordingFailed() {
        events.add("recordingFailed");
      }
      public void playbackStarted() {
        events.add("playbackStarted");
      }
      public void playbackEnded() {
        events.add("playbackEnded");
      }
      public void editAddressants(VoiceMessage message) {
      }
      public void editMessage(VoiceMessage message) {
      }
      public void showMessage(VoiceMessage message, int indexOfMessage) {
      }
      public void showRecordTime(long timeInMilliseconds) {
      }
      public void showPlaybackTime(long timeInMilliseconds) {
      }
    });
    int before = control.getTotalMsgCount(0);

    control.composeNew();
    control.startRecord();
    assertEquals("recordingStarted", events.poll(10, TimeUnit.SECONDS));
    Thread.sleep(500);
    control.stopRecord();
    assertEquals("recordingEnded", events.poll(10, TimeUnit.SECONDS));
    control.setMessageAddressants(new int[] {2});
    control.assignMessage();
    assertEquals(before + 1, control.getTotalMsgCount(0));
    assertEquals(1, control.getUnreadMsgCount(2));

    control.readAddressantMessages(2);
    VoiceMessage[] messages = control.getAddressantMessages(2);
    assertTrue(messages[messages.length - 1].getLength() >= 400);
    control.preparePlayback(messages.length - 1);
    control.startPlayback();
    assertEquals("playbackStarted", events.poll(10, TimeUnit.SECONDS));
    assertEquals("playbackEnded", events.poll(10, TimeUnit.SECONDS));
    assertEquals(0, control.getUnreadMsgCount(2));

    final ApplicationGUIFactory factory = factory();
    final VoiceMessageApplicatioGUI gui = Gui.call(() ->
        (VoiceMessageApplicatioGUI) factory.createApplicationGUI(new ApplicationContextImpl(null, app, factory, null)));
    final VoiceMessageView view = (VoiceMessageView) gui.getUI();
    assertTrue(Gui.waitFor(() -> Gui.call(() -> {
      for (Object row : view.browser.browserList.getElements()) {
        if (row instanceof AddressantNode && "Ben".equals(((TreeNode) row).getName())) {
          return ((TreeNode) row).getSubItems().length == control.getTotalMsgCount(2);
        }
      }
      return false;
    })));
    Gui.run(gui::deactivate);
  }
}
