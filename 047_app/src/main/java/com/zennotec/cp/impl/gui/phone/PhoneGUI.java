/*
 * The telephone screen, built once from the contacts and refreshed from the shared state in
 * `handler`. `handler.callPanel` decides what shows: -1 shows the contact buttons and the history,
 * any other value shows the call panel in their place. Button presses run as a job through
 * `ctx.jobWaitDialog`, which answers, terminates or dials and reports the result back through
 * `handler.showCall`. `update` queues `refresh` on the Qt thread. `deactivate` nulls `panel` so
 * that queued refreshes do nothing afterwards.
 */
package com.zennotec.cp.impl.gui.phone;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.phone.HistoryCall;
import com.zennotec.cp.app.phone.TelephoneAddress;
import com.zennotec.cp.app.phone.TelephoneApplication;
import com.zennotec.cp.app.phone.TelephoneCall;
import com.zennotec.cp.app.phone.TelephoneGUI;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;

/**
 * The telephone screen: the contacts to dial and the call history, or the call panel of the call
 * shown, with answer while it rings and hang-up.
 */
public class PhoneGUI extends KActionAdapter implements ApplicationGUI {
  /**
   * Indexed by `HistoryCall.callStatus`; index 0 has no key.
   */
  private static final String[] STATUS = {null, "Status.Dialed", "Status.Accepted", "Status.Rejected", "Status.Missed"};

  ApplicationContext ctx;
  Activator handler;
  TelephoneApplication realApp;
  ApplicationLocalizer localizer;
  KPanel panel;
  KPanel contactsPanel;
  KPanel historyPanel;
  KPanel callPanel;
  KLabel callLabel;
  KPushButton acceptBtn;
  KPushButton hangupBtn;
  TelephoneAddress[] contacts;
  KPushButton[] contactBtns;

  public PhoneGUI(ApplicationContext ctx, Activator handler) {
    this.ctx = ctx;
    this.handler = handler;
    this.realApp = (TelephoneApplication) ctx.getApplicationService();
    this.localizer = ctx.getApplicationService().getLocalizer();
    panel = new KPanel("Phone GUI Panel", true);
    panel.setSize(GUIConstants.getApplicationPageSize());
    panel.add(new KPageTitle(localizer.getTitle()));
    // Sub-panels start one pixel below the page title.
    double top = GUIConstants.getPageTitleSize().height() + 1;

    contactsPanel = new KPanel("Contacts", true);
    contactsPanel.setBounds(0, top, 300, panel.getHeight() - top);
    contacts = realApp.getContacts();
    contactBtns = new KPushButton[contacts.length];
    for (int i = 0; i < contacts.length; i++) {
      contactBtns[i] = new KPushButton(contacts[i].getDisplayName(), false, true);
      // Buttons are 49 high and 54 apart, so button i sits at y = i * 54; the third button is at
      // 108.
      contactBtns[i].setBounds(6, i * 54, 191, 49);
      contactBtns[i].addKActionListener(this);
      contactsPanel.add(contactBtns[i]);
    }
    panel.add(contactsPanel);
    historyPanel = new KPanel("History", true);
    historyPanel.setBounds(300, top, panel.getWidth() - 300, panel.getHeight() - top);
    panel.add(historyPanel);

    callPanel = new KPanel("Call", true);
    // The union of both panels' bounds makes the call panel cover exactly the area it replaces.
    callPanel.setBounds(contactsPanel.getBounds().united(historyPanel.getBounds()));
    callLabel = new KLabel("");
    callLabel.setBounds(6, 54, 585, 49);
    callPanel.add(callLabel);
    acceptBtn = new KPushButton(localizer.getLocalizedProperty("Button.Accept"), false, true);
    acceptBtn.setBounds(597, 54, 191, 49);
    acceptBtn.addKActionListener(this);
    callPanel.add(acceptBtn);
    hangupBtn = new KPushButton(localizer.getLocalizedProperty("Button.Hangup"), false, true);
    hangupBtn.setBounds(597, 108, 191, 49);
    hangupBtn.addKActionListener(this);
    callPanel.add(hangupBtn);
    panel.add(callPanel);
    // Sets the first visibility and texts from the handler's current state.
    refresh();
  }

  void update() {
    // `invokeLater` runs the refresh on the Qt event thread; the null check skips it once
    // `deactivate` has cleared `panel`.
    QCoreApplication.invokeLater(new QTRunnable() {
      public void safeRun() {
        if (panel != null) {
          refresh();
        }
      }
    });
  }

  private void refresh() {
    // The accept button is shown only while the call panel is in `CALL_PANEL_RINGING`.
    int shown = handler.callPanel;
    contactsPanel.setVisible(shown == -1);
    historyPanel.setVisible(shown == -1);
    callPanel.setVisible(shown != -1);
    acceptBtn.setVisible(shown == TelephoneGUI.CALL_PANEL_RINGING);
    TelephoneCall call = handler.call;
    // Without a call object, for example right after a contact is pressed and before `dial`
    // returns, the label shows the last dialed number.
    callLabel.setText(call != null ? call.getPeer().getDisplayName() : realApp.getLastDialedNumber());
    // The history rows are rebuilt from scratch on each refresh.
    historyPanel.removeAll();
    HistoryCall[] history = realApp.getHistory();
    // Rows are 27 high, and only rows that fit wholly are added; a panel 300 high takes 11 rows
    // (297), since a twelfth would need 324.
    for (int i = 0; i < history.length && (i + 1) * 27 <= historyPanel.getHeight(); i++) {
      KLabel entry = new KLabel(history[i].getAddress().getDisplayName() + " "
          + localizer.getLocalizedProperty(STATUS[history[i].callStatus]));
      entry.setBounds(0, i * 27, historyPanel.getWidth(), 27);
      historyPanel.add(entry);
    }
  }

  /**
   * The button's work runs as a job handed to `ctx.jobWaitDialog` along with this panel.
   */
  public void releasedShort(KAction action) {
    final KComponent source = action.getSource();
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        // Read once when the job starts; the branches below act on this value.
        TelephoneCall call = handler.call;
        try {
          if (source == acceptBtn) {
            call.answer();
            handler.showCall(call, TelephoneGUI.CALL_PANEL_SPEAKING);
          } else if (source == hangupBtn) {
            if (call != null) {
              call.terminate();
            }
            handler.showCall(null, -1);
          } else {
            // Finds the pressed contact by identity; `contacts` and `contactBtns` share indices.
            int i = 0;
            while (contactBtns[i] != source) {
              i++;
            }
            // The dialing panel is shown before `dial` runs, so the user sees it while dialing.
            handler.showCall(null, TelephoneGUI.CALL_PANEL_DIALING);
            call = realApp.dial(contacts[i]);
            // The call is attached only if the panel still shows dialing, so a change made
            // meanwhile is not overwritten.
            if (handler.callPanel == TelephoneGUI.CALL_PANEL_DIALING) {
              handler.showCall(call, TelephoneGUI.CALL_PANEL_DIALING);
            }
          }
        } catch (Exception e) {
          // the application has told the user
          handler.showCall(null, -1);
        }
      }

      public void interrupt() {
      }
    };
    ctx.jobWaitDialog(job, -1, "Phone.", null, panel);
  }

  public StateNode getState() {
    return null;
  }

  public String getType() {
    return TelephoneApplication.APP_TYPE;
  }

  public int getInstanceId() {
    return -1;
  }

  public KComponent getUI() {
    return panel;
  }

  public ApplicationGUI[] getChildren() {
    return null;
  }

  public void deactivate() {
    // Clears the handler's reference only if it still points here, so a GUI registered later is
    // kept.
    if (handler.realGUI == this) {
      handler.realGUI = null;
    }
    panel.destroy();
    // With `panel` null, pending `update` runnables skip `refresh`.
    panel = null;
  }

  public void accessLevelChanged(int newLevel) {
  }

  public void showApplicationGUI(Dictionary props) {
  }
}
