package com.zennotec.cp.impl.gui.faultalarm;

import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import org.junit.After;
import org.junit.Test;

/**
 * The message centre screen (116) over the CP-MSGCNTR service the application manager created,
 * shown by the shell and driven through its widget tree.
 */
public class FAMGUITest {

  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-MSGCNTR", 1);
  }

  @Test
  public void raisedFaultIsListedAndAcknowledgedInEditMode() throws Exception {
    Gui.start();
    DBManager dbManager = Panel.service(DBManager.class);
    // Stored faults are deleted before the application is made, so the one-row check counts only
    // the fault raised below.
    DB stored = dbManager.getCustomDB("bje_faults", ApplicationService.getDBRootFile("bje_faults"));
    stored.delete(new String[] {});
    dbManager.ungetCustomDB(stored);
    ConfigNode config = AlarmClockTest.node("CP-MSGCNTR", "CHANNELS", new Integer(1));
    // CHANNELS is 1 to match the single CHANNEL0 child.
    config.addChild(AlarmClockTest.node("CHANNEL0", "MSG_TYPE", new Byte((byte) 2)));
    ConfigNode sequences = AlarmClockTest.node("SEQUENCES");
    sequences.addChild(AlarmClockTest.node("SEQUENCE0"));
    ConfigNode automation = AlarmClockTest.node("CP-AUTOMATION");
    automation.addChild(sequences);
    config.addChild(automation);
    ApplicationService app = AlarmClockGUITest.create(config);

    // the screen the shell shows for CP-MSGCNTR 1, as a link to it does, once the new application's
    // GUI is made (and after the welcome screen, shown once the shell is ready after the start)
    final KShell shell = Panel.service(KShell.class);
    // The result is ignored; the loop and the assertion below decide.
    Gui.waitFor(() -> shell.getActiveApplicationGUI() != null);
    // At most five tries, and each show is waited for before the next.
    for (int i = 0; i < 5 && !(shell.getActiveApplicationGUI() instanceof FAMApplicationGUI); i++) {
      shell.showApplicationGUI("CP-MSGCNTR", 1);
      Gui.waitFor(() -> shell.getActiveApplicationGUI() instanceof FAMApplicationGUI);
    }
    assertTrue(shell.getActiveApplicationGUI() instanceof FAMApplicationGUI);
    KComponent screen = shell.getActiveApplicationGUI().getUI();
    final FAMPanel panel = AlarmClockGUITest.find(screen, FAMPanel.class).get(0);
    // Raised only once the panel is found, so the shown list is seen going to one row.
    app.handleRequest(0, Boolean.TRUE);
    assertTrue(Gui.waitFor(() -> panel.messagesList.getSortedRows().length == 1));
    FAMMessage message = (FAMMessage) ((FAMApplication) app).getMessages().get(0);

    // Edit mode first, then the row's fourth child (index 3), then accept.
    Gui.touch(panel.editBtn, 5, 5);
    Gui.touch(panel.messagesList.getSortedRows()[0].getChild(3), 5, 5);
    Gui.touch(panel.acceptBtn, 5, 5);
    // Checked without waiting, so the acknowledgement must be done by the time the accept touch
    // returns.
    assertTrue(message.isAcknowledged());
  }
}
