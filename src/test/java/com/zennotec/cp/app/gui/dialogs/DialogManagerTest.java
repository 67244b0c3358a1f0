package com.zennotec.cp.app.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.info.ConfirmationInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A confirmation shown through the dialog manager stands in the scene, blocks its caller, and the
 * touched answer reaches the info's listener, closes the dialog and frees the caller.
 */
public class DialogManagerTest {

  @Test
  public void confirmationIsShownAndAnswered() throws Exception {
    Gui.start();
    final List<Integer> answers = new ArrayList<Integer>();
    final ConfirmationInfo info = new ConfirmationInfo("CP-TEST");
    info.setTitle("Delete");
    info.setMessage("Delete the scene?");
    info.setButtonText("No");
    info.setRightButtonText("Yes");
    info.setListener(new KActionAdapter() {
      public void releasedShort(KAction event) {
        answers.add(event.getActionType());
      }
    });
    // showDialog blocks its caller until the dialog is answered, so it runs on its own thread and
    // leaves the test thread free to touch.
    Thread caller = new Thread(() -> DialogManager.getInstance().showDialog(info, false, true));
    caller.start();

    // The dialog appears asynchronously, so it is polled until the manager returns it and it
    // reports being shown.
    assertTrue(Gui.waitFor(() -> DialogManager.getInstance().getVisibleDialog(info) != null
        && ((BaseDialog) DialogManager.getInstance().getVisibleDialog(info)).isShown()));
    final BaseDialog dialog = (BaseDialog) DialogManager.getInstance().getVisibleDialog(info);
    assertTrue(Gui.call(() -> KUtils.getScene().items().contains(dialog)));
    // Still alive means the caller is blocked inside showDialog, waiting for an answer.
    assertTrue(caller.isAlive());

    Gui.touch(dialog.button2, 5, 5);
    caller.join(5000);
    assertFalse(caller.isAlive());
    // Only the touched right button ("Yes", button2) is reported, once, with its action type 7.
    assertEquals("[7]", answers.toString());
    assertTrue(Gui.waitFor(() -> !dialog.isShown() && !DialogManager.getInstance().hasVisibleDialog()));
  }

  /**
   * A dialog hidden, or disposed, before the thread that shows it has begun to wait still frees
   * that thread (the dialog manager's show thread, which hides the manager's fog after it).
   */
  @Test(timeout = 20000)
  public void aDialogHiddenOrDisposedBeforeItsCallerWaitsFreesTheCaller() throws Exception {
    Gui.start();
    final KDialog dialog = Gui.call(() -> new KDialog());
    Thread caller = new Thread(() -> dialog.showDialog(true, false));
    // Holding showLock while the caller starts keeps it BLOCKED on entering the lock, so
    // hideDialog runs before the caller can begin to wait.
    synchronized (dialog.showLock) {
      caller.start();
      // Polled until the caller is blocked on the monitor, otherwise the hide could come after the
      // wait has already started.
      while (caller.getState() != Thread.State.BLOCKED) {
        Thread.sleep(10);
      }
      dialog.hideDialog();
    }
    caller.join(5000);
    assertFalse(caller.isAlive());

    // one disposed before it is shown (hidden and disposed at once, as the manager does) is not waited for
    final KDialog disposed = Gui.call(() -> new KDialog());
    // destroy runs on the GUI thread and finishes before the late caller starts, so showDialog
    // meets an already disposed dialog.
    Gui.call(() -> {
      disposed.destroy();
      return null;
    });
    Thread late = new Thread(() -> disposed.showDialog(true, false));
    late.start();
    late.join(5000);
    assertFalse(late.isAlive());
  }
}
