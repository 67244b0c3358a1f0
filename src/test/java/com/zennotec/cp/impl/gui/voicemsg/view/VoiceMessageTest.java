/*
 * Tests the voice message application in two ways: directly through its VoiceMessageControl, and
 * through the screen the shell shows for it. events() queues the control's recording and playback
 * callbacks. record() makes a half-second recording and waits on that queue, and touch() polls the
 * browser list for a matching row. The tests cover a message for two recipients played from the
 * screen and marked read for one of them, a recording played in the record dialog, and a message
 * recorded after a voice mail. The @After method deletes the application when a test created it.
 */
package com.zennotec.cp.impl.gui.voicemsg.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KListRow;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.app.voicemsg.VoiceMessageListener;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.impl.gui.voicemsg.VoiceMessageApplicatioGUI;
import com.zennotec.cp.impl.gui.voicemsg.view.browser.MessageNode;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.utils.TreeNode;
import test.bje.cp.tool.ConfigToolTest;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;

/**
 * The voice messages (CP-VOICEMSG): 057's service records and stores a message through
 * VoiceMessageControl, 127's Qt screen lists it under its addressants and plays it when touched.
 */
public class VoiceMessageTest {

  /**
   * Stays null when a test fails before creating the application; stop() then deletes nothing.
   */
  private ApplicationService app;

  @After
  public void stop() {
    if (app != null) {
      Panel.service(ApplicationManager.class).deleteApplication("CP-VOICEMSG", 1);
    }
  }

  /** Touches the row of the screen's browser list whose element the condition accepts. */
  private static boolean touch(VoiceMessageView view, Predicate<Object> element) throws Exception {
    // The whole row scan is retried until a row matches, so rows that appear late are still found.
    // Only the first matching row is touched, and false comes back if none shows up in time.
    return Gui.waitFor(() -> {
      for (Object row : view.browser.browserList.getSortedRows()) {
        if (element.test(((KListRow) row).getRowElement())) {
          Gui.touch((KListRow) row, 5, 5);
          return true;
        }
      }
      return false;
    });
  }

  /** The control's recording and playback events, in order. */
  private static BlockingQueue<String> events(VoiceMessageControl control) {
    // An unbounded queue, so add never blocks inside a callback. The test waits with a timed poll.
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    // Only the five recording and playback callbacks are queued; the editing and display callbacks
    // are ignored.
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
    return events;
  }

  /** Half a second recorded. */
  private static void record(VoiceMessageControl control, BlockingQueue<String> events) throws Exception {
    control.startRecord();
    // poll gives null after 10 s, so a missing event fails the assertion instead of hanging the
    // test.
    assertEquals("recordingStarted", events.poll(10, TimeUnit.SECONDS));
    // 500 ms of recording; the first test expects a stored length of at least 400.
    Thread.sleep(500);
    control.stopRecord();
    assertEquals("recordingEnded", events.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void aMessageRecordedForTwoIsPlayedFromItsScreenAndMarkedRead() throws Exception {
    app = AlarmClockGUITest.create(AlarmClockTest.node("CP-VOICEMSG",
        "$RECIPIENT_COUNT", Byte.valueOf((byte) 2), "$RECIPIENT0_NAME", "Anna", "$RECIPIENT1_NAME", "Ben"));
    final VoiceMessageControl control = (VoiceMessageControl) app;
    final BlockingQueue<String> events = events(control);
    // Taken before composing, so the check after assignMessage sees exactly one more message.
    int before = control.getTotalMsgCount(0);

    // Order used: compose, record, set recipients 1 and 2, then assign.
    control.composeNew();
    record(control, events);
    control.setMessageAddressants(new int[] {1, 2});
    control.assignMessage();
    assertEquals(before + 1, control.getTotalMsgCount(0));
    // Unread counts are read after assigning and before playback. Afterwards recipient 2's count
    // must drop by one and recipient 1's must not change.
    int unreadAnna = control.getUnreadMsgCount(1);
    int unreadBen = control.getUnreadMsgCount(2);

    // the screen the shell shows: Ben's messages, the new one touched
    final KShell shell = Panel.service(KShell.class);
    shell.showApplicationGUI("CP-VOICEMSG", 1);
    assertTrue(Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof VoiceMessageApplicatioGUI));
    final VoiceMessageView view = (VoiceMessageView) shell.getActiveApplicationGUI().getUI();
    // Touching the recipient's row lists that recipient's messages, which the second touch below
    // needs.
    assertTrue("Ben's row", touch(view, e -> "Ben".equals(((TreeNode) e).getName())));
    // The newest message is taken as the last one: with 3 messages, index 2.
    final VoiceMessage recorded = control.getAddressantMessages(2)[control.getTotalMsgCount(2) - 1];
    assertTrue(recorded.getLength() >= 400);
    assertTrue("the new message's row", touch(view, e -> e instanceof MessageNode
        && ((MessageNode) e).getIndex() == control.getTotalMsgCount(2) - 1));
    // Playback must both start and end within 10 s each.
    assertEquals("playbackStarted", events.poll(10, TimeUnit.SECONDS));
    assertEquals("playbackEnded", events.poll(10, TimeUnit.SECONDS));
    // read by Ben, not yet by Anna
    assertEquals(unreadBen - 1, control.getUnreadMsgCount(2));
    assertEquals(unreadAnna, control.getUnreadMsgCount(1));
  }

  @Test
  public void aNewRecordingIsPlayedInTheRecordDialogBeforeItIsSaved() throws Exception {
    // The console output must contain "create." for the creation to count as done.
    assertTrue(Panel.command("bje create CP-VOICEMSG 1 -f " + ConfigToolTest.file("vm.xml", "<config name='CP-VOICEMSG'>"
        + "<property key='$RECIPIENT_COUNT' value='1' type='byte'/><property key='$RECIPIENT0_NAME' value='Anna' type='string'/>"
        + "</config>")).contains("create."));
    app = Panel.service(ApplicationManager.class).getApplication("CP-VOICEMSG", 1);
    final KShell shell = Panel.service(KShell.class);
    shell.showApplicationGUI("CP-VOICEMSG", 1);
    assertTrue(Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof VoiceMessageApplicatioGUI));
    final VoiceMessageView view = (VoiceMessageView) shell.getActiveApplicationGUI().getUI();
    // Touches every push button directly under the view. The dialog check below expects the record
    // dialog to open.
    for (Object button : view.getChildren()) {
      if (button instanceof KPushButton) { // the new message button
        Gui.touch((KPushButton) button, 5, 5);
      }
    }
    assertTrue("the record dialog", Gui.waitFor(() -> view.dialog != null && view.dialog.isShown()));
    final PlayRecordDialog dialog = view.dialog;
    Gui.touch(dialog.recordButton, 5, 5);
    // About 1.5 s between the two touches that start and stop recording.
    Thread.sleep(1500);
    Gui.touch(dialog.recordButton, 5, 5);
    // The play button being enabled is taken as the sign that the recording is finished.
    assertTrue("recorded", Gui.waitFor(() -> dialog.playButton.isEnabled()));
    Gui.touch(dialog.playButton, 5, 5);
    assertTrue("the new recording plays", Gui.waitFor(() -> ((VoiceMessageControl) app).isPlaying()));
  }

  @Test
  public void aMessageRecordedAfterAVoiceMailIsStored() throws Exception {
    app = AlarmClockGUITest.create(AlarmClockTest.node("CP-VOICEMSG",
        "$RECIPIENT_COUNT", Byte.valueOf((byte) 1), "$RECIPIENT0_NAME", "Anna"));
    final VoiceMessageControl control = (VoiceMessageControl) app;
    final BlockingQueue<String> events = events(control);
    int before = control.getTotalMsgCount(0);

    // a voice mail recorded and handed on, then a message of this application
    control.composeNewVoiceMail();
    record(control, events);
    control.editMessageAddressants();
    control.composeNew();
    record(control, events);
    control.setMessageAddressants(new int[] {1});
    control.assignMessage();
    // The two recordings together must add exactly one message to the count.
    assertEquals(before + 1, control.getTotalMsgCount(0));
  }
}
