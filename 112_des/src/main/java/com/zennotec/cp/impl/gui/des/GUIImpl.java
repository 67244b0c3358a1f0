/*
 * Drives the DES application's GUI. It builds a page holding a title, a main call panel and a
 * history panel that is built only when first needed; the two panels share one area and swap by
 * visibility. User actions such as dialing, answering, opening a door or switching a light go to
 * the application service as jobs in the context's wait dialog, and most of those jobs hold
 * callSync around the application call. Callbacks from the application side change screens on the
 * Qt GUI thread through invokeAndWait, some of them under the same lock. The constructor picks the
 * first screen from the activation properties and the active session. After deactivate, no method
 * that touches the panels may be called.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.des.DESSession;
import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zalnoren.util.time.Time;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;

import java.util.Dictionary;

public class GUIImpl implements ApplicationGUI, ApplicationWindowListener {
  ApplicationContext ctx;
  GUIHandler guiHandler;
  KPanel panel;
  String appType;
  MainDESPanel desPanel;
  HistoryPanel historyPanel;
  DESApplication realApp;
  KPageTitle pageTitle;
  
  /**
   * Lock shared by the jobs that call the application and by several GUI callbacks, so a request
   * such as dial or answer and a screen switch for an incoming session cannot interleave.
   */
  Object callSync = new Object();
  
  /**
   * Set to true only at the end of windowOpened, after the video controls are shown.
   */
  boolean isShown=false;
  
  /**
   * Static and read in the constructor for the page title, so it must be assigned before any
   * instance is created.
   */
  static ApplicationLocalizer localizer;
  
  public GUIImpl(final ApplicationContext ctx, GUIHandler guiHandler) {
    this.ctx = ctx;
    this.guiHandler = guiHandler;
    // The same application service is cast to the configurable type here for its type string and
    // to DESApplication on the next line, so it must be both.
    this.appType = ((com.zennotec.cp.sys.config.DefaultCPConfigurable)ctx.getApplicationService()).getType();
    this.realApp = (DESApplication)ctx.getApplicationService();
    this.panel = new KPanel("DES GUI Panel", true);
    this.panel.setSize(GUIConstants.getApplicationPageSize());

    this.pageTitle = new KPageTitle(localizer.getTitle());
    this.panel.add(pageTitle);
    this.desPanel = new MainDESPanel(this, pageTitle);
    // The extra unit places the panel just below the title bar instead of on its last row.
    this.desPanel.setLocation(0, GUIConstants.getPageTitleSize().height() + 1);
    QSizeF size = GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, GUIConstants.getLastCellColumn() + 1);
    // The shadow offset is added to both width and height so the drop shadow stays inside the
    // panel's bounds.
    this.desPanel.setSize(size.width() + GUIConstants.getShadowOffset(), size.height() + GUIConstants.getShadowOffset());
    this.panel.add(this.desPanel);
    Dictionary props = ctx.getActivationProperties();
    RequestedOperation reqOper = props != null ? (RequestedOperation)props.get("props.des.requested_operation") : null;
    DESSession session = realApp.getActiveSession();
    // Without properties, or with no requested operation while a session is active, control drops
    // to the ringing branch below. Example: properties with no operation and an active session
    // skip this block and show the ringing screen.
    if (props != null && (reqOper != null || session == null)) {
      if (reqOper != null) {
        switch (reqOper.operId) {
          case 1:
            // With no active session, this operation shows nothing and the page keeps its initial
            // state.
            if (session == null) break;
            showMainPanel();
            desPanel.switchToRingingScreen(reqOper.session.getPeer());
            Integer activationResult = (Integer)props.get("APPLICATION_REQUEST_STATUS_PROP");
            // Answers automatically only when the request status is the Integer 1; a missing or
            // other value leaves the ringing screen waiting for the user.
            if (activationResult == null || activationResult.intValue() != 1) break;
            answer();
            break;
          case 2:                    
            desPanel.switchToLevelPushButtonScreen(this.guiHandler.levelPushButtonStation);
            break;
          case 3:
            desPanel.setSelectedStation(reqOper.station);
            dial(reqOper.station, true, desPanel.iconLabel);
            break;
        }
      } else {
        // Reached only when properties exist, no operation was requested and no session is active.
        DESHistoryEvent ev = (DESHistoryEvent)props.get("props.des.history_event");
        if (ev != null) {
          showHistoryPanel(ev);
        }
      }
    } else if (session != null) {
      showMainPanel();
      desPanel.switchToRingingScreen(session.getPeer());
    }
  }
  void showMainPanel() {
    if (historyPanel != null) {
      historyPanel.returnToInitialState();
      historyPanel.setVisible(false);
    }
    desPanel.setVisible(true);
    desPanel.updatePageTitle();
    // The history button is enabled only when the history array is non-null and holds at least one
    // event.
    desPanel.setHistoryEnabled(realApp.getHistory() != null && realApp.getHistory().length > 0);
  }
  void showHistoryPanel(DESHistoryEvent selected) {
    // Built on first use, so the history panel and its export panel exist only after history has
    // been shown once.
    if (historyPanel == null) initHistoryPanel();
    desPanel.setVisible(false);
    historyPanel.setVisible(true);
    historyPanel.updatePageTitle();
    historyPanel.setHistoryEvents(realApp.getHistory(), selected);
  }
  private void initHistoryPanel() {
    historyPanel = new HistoryPanel(this, pageTitle);
    // Takes the main panel's bounds so the two panels overlap exactly and switching is just a
    // matter of visibility.
    historyPanel.setBounds(desPanel.getBounds());
    historyPanel.initGUI();
    panel.add(historyPanel);
    panel.add(historyPanel.fbHandler.getPanel());
    // The export panel is added to the page but stays hidden until setFBExportPanelVisible shows
    // it.
    historyPanel.fbHandler.getPanel().setVisible(false);
  }
  /**
   * Shows either the history panel or the export panel, never both; it needs initHistoryPanel to
   * have run first.
   */
  void setFBExportPanelVisible(KPanel fbPanel, boolean isVisible) {    
    historyPanel.setVisible(!isVisible);
    fbPanel.setVisible(isVisible);
  }
  public StateNode getState() { return null; }
  public String getType() { return appType; }
  public int getInstanceId() { return -1; }
  public com.zennotec.cp.app.gui.basic.KComponent getUI() {    
    return panel;
  }
  public ApplicationGUI[] getChildren() {    
    // Returns null while the history panel has never been built or has been released by
    // deactivate.
    if (historyPanel != null) return historyPanel.getChildrenApps();
    return null;
  }
  /**
   * The panels are released before the page is destroyed and the handler is dropped; any later
   * call that uses desPanel would fail on the null field.
   */
  public void deactivate() {    
    this.desPanel.deactivate();
    this.desPanel = null;
    if (historyPanel != null) {
      historyPanel.deactivate();
      this.historyPanel = null;
    }
    this.panel.destroy();
    this.guiHandler = null;
  }
  public void accessLevelChanged(int newLevel) {}
  public void showApplicationGUI(Dictionary props) {
    // Only a history event in the properties changes the screen; other properties are ignored
    // here.
    if (props != null) {
      DESHistoryEvent ev = (DESHistoryEvent)props.get("props.des.history_event");
      if (ev != null) showHistoryPanel(ev);
    }    
  }
  
  public void setRemainingTimer(int value) {    
    desPanel.setRemainingTimer(value);
  }
  public void setLevelPushButtonScreenVisible(final DESStation station, final boolean isVisible) {
    synchronized (callSync) {
      // invokeAndWait runs the switch on the Qt GUI thread and blocks the caller, still holding
      // callSync, until the switch is done.
      QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
        if (isVisible) {
          desPanel.switchToLevelPushButtonScreen(station);
        } else {
          desPanel.switchToIdleScreen();
        }
      }});    
    }    
  }
  public void dialGuardUnit(final DESStation station) {
    synchronized (callSync) {
      QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {      
        desPanel.setSelectedStation(station);      
        dial(station, true, desPanel.iconLabel);
      }});    
    }    
  }
  public void incomingDESSession(final DESSession session) {
    synchronized (callSync) {

      QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
        showMainPanel();
        desPanel.switchToRingingScreen(session.getPeer());
      }});    
    }
  }
  public void outgoingDESSessionAnswered() {        
    synchronized (callSync) {
      QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
        desPanel.switchToCallScreen();
      }});    
    }
  }
  public void sessionAborted() {        
    // The video window is hidden on the application side first, without taking callSync, before
    // the GUI returns to idle.
    realApp.showVWindow(false);
    QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
      desPanel.switchToIdleScreen();
    }});    
  }
  public void setHistoryEnabled(final boolean b) {    
    QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
      desPanel.setHistoryEnabled(b);
    }});    
  }
  public void showVideoWindow() {    
    realApp.showVWindow(true);
    synchronized (callSync) {
      QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
        desPanel.showVideoWindow();      
      }});    
    }    
  }
  public void answer() {
    // The call screen is shown at once on the calling thread; the answer itself runs in the job
    // and returns the GUI to idle if it throws.
    desPanel.switchToCallScreen();
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        synchronized (callSync) {
          try {
            realApp.getActiveSession().answer();
            // The handler's flag is set only after the answer call returns without an exception.
            guiHandler.isIncomingCallAnswered = true;
          } catch (Exception e) {
            Logger.error("Error during answer.", e);

            QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
              desPanel.switchToIdleScreen();              
            }});    
          }
        }
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "Session answer.", null, desPanel.iconLabel);      
  }
  public void terminate(com.zennotec.cp.app.gui.basic.KComponent center) {
    // The flag is set and the idle screen shown before the job runs, whether or not a session is
    // still active.
    guiHandler.isIncomingCallAnswered = true;
    desPanel.switchToIdleScreen();
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        synchronized (callSync) {
          // The session is looked up again inside the lock because it may have ended between the
          // click and the job running.
          if (realApp.getActiveSession() != null) {
            realApp.getActiveSession().terminate();
          }          
        }
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "Session terminate.", null, center);    
  }
  public void dial(final DESStation station, final boolean isGuardUnit, com.zennotec.cp.app.gui.basic.KComponent center) {
    desPanel.switchToDialingScreen(station);
    // The title uses the guard-unit form when either the caller requests it or the station itself
    // reports being a guard unit.
    desPanel.updatePageTitle(isGuardUnit || station.isGuardUnit());
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        try {
          synchronized (callSync) {
            if (isGuardUnit) {
              realApp.dialGuardUnit(station);
            } else {
              realApp.dial(station);
            }          
          }
        } catch (Exception e) {
          Logger.error("Error during dial.", e);
          // invokeLater queues the switch without waiting, unlike the answer path, which waits.
          QCoreApplication.invokeLater(new QTRunnable() { public void safeRun() {
            desPanel.switchToIdleScreen();              
          }});    
        }
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "Dial.", null, center);    
  }
  public void openDoor(final DESStation station, com.zennotec.cp.app.gui.basic.KComponent center) {
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        synchronized (callSync) {
          realApp.openDoor(station);
          // The status bar change and the completion callback happen only after openDoor returns.
          guiHandler.sbar.setTemporaryState(1);          
          QCoreApplication.invokeLater(new QTRunnable() { public void safeRun() {
            desPanel.doorOpenCompleted();
          }});    
        }
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, 100, "Open Door.", null, center);    
  }
  public void switchLight(final DESStation station, com.zennotec.cp.app.gui.basic.KComponent center) {
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        // Example: if switchLight takes longer than ANIM_DURATION ticks, remaining is zero or
        // negative and the job ends without sleeping.
        long start = Time.getTick();
        synchronized (callSync) {
          realApp.switchLight(station);
        }
        // Keep the job running at least for the animation duration
        int remaining    = (int)(MainDESPanel.ANIM_DURATION - (Time.getTick() - start));
        if (remaining > 0) {
          try {Thread.sleep(remaining);} catch (InterruptedException e) {}
        }
        QCoreApplication.invokeLater(new QTRunnable() { public void safeRun() {
          desPanel.switchLightCompleted();
        }});    
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, 100, "Switch Light.", null, center);    
  }
  public void setIncomingCallsBlocked(boolean newState) {
    if (newState) {
      // The main state is added or removed first and the icon refreshed, so the status bar shows
      // the new blocking state before the application stores it.
      guiHandler.sbar.addMainState(2);
    } else {
      guiHandler.sbar.removeMainState(2);
    }
    guiHandler.sbar.updateSBIcon0();
    // last: the stored change makes the shell build the screen again, which releases this one
    realApp.setIncomingCallsBlocked(newState);
  }
  public void handleIncomingCallsBlocked(final boolean newState) {
    // Handles a blocking change that comes from the application side, updating only the main panel
    // and not the status bar.
    QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
      desPanel.setIncomingCallsBlocked(newState);              
    }});    
  }
  public void switchToNextCamera() {    
    QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
      // Unlike the setActiveCamera job, the switch is made by the main panel on the GUI thread.
      desPanel.handleCameraSwitch(2);              
    }});    
  }
  public void switchToPrevCamera() {    
    QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
      desPanel.handleCameraSwitch(1);              
    }});    
  }
  
  // GUI Utility methods
  // Methods implemented on the application side
  public void sendSOS(final DESStation station, com.zennotec.cp.app.gui.basic.KComponent center) {
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        synchronized (callSync) {
          realApp.sendSOS(station);          
        }
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "Send SOS.", null, center);    
  }
  public void requestElevator(final DESStation station, com.zennotec.cp.app.gui.basic.KComponent center) {
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        synchronized (callSync) {
          realApp.requestElevator(station);          
        }
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "Request Elevator.", null, center);    
  }
  public void snapshot(com.zennotec.cp.app.gui.basic.KComponent center) {
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        synchronized (callSync) {
          try {
            realApp.takeSnapshot();
          } catch (Exception e) {
            Logger.error("Error during take snapshot.", e);
          }
        }
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "Snapshot.", null, center);    
  }
  public void showVWindow(final boolean isVisible, com.zennotec.cp.app.gui.basic.KComponent center) {
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        // This job and setActiveCamera do not take callSync.
        realApp.showVWindow(isVisible);
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "showVWindow(" + isVisible + ")", null, center);       
  }
  public void setActiveCamera(final String camId, com.zennotec.cp.app.gui.basic.KComponent center) {
    InterruptableJob job = new InterruptableJob() {
      public void run() {
        DESSession sess = realApp.getActiveSession();
        // With no active session, the camera request is dropped silently.
        if (sess != null) sess.setActiveCamera(camId);
      }
      public void interrupt() { }
    };
    ctx.jobWaitDialog(job, -1, "setActiveCamera(" + camId + ")", null, center);       
  }  
  public NetworkCameraControl getActiveCamera() {
    // Reads from desPanel, so it must not be called after deactivate.
    return desPanel.getActiveCamera();
  }
  
  
  // End of GUI Utility methods
  public void windowOpened() {
    // The flag is read once so the application side and the GUI side both act on the same value.
    final boolean showVideoRequested = guiHandler.showVideoRequested;
    if (showVideoRequested) {
      realApp.showVWindow(true);
    }    
    QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {              
      desPanel.showVideoControl();
      if (showVideoRequested) desPanel.showVideoWindow();
    }});  
    isShown = true;
  }
  public void windowClosing() {
    // Terminate DES session if still active
    DESSession session = guiHandler.realApp.getActiveSession();
    if (session != null) {
      session.terminate();
    }
    // The handler is told of the deactivation before the GUI thread hides the video control and
    // returns to idle.
    guiHandler.guiDeactivated();
    QCoreApplication.invokeAndWait(new QTRunnable() { public void safeRun() {
      desPanel.hideVideoControl();
      desPanel.switchToIdleScreen();
    }});  
  }
  /**
   * Activation and deactivation need no handling; only opening and closing change the screens.
   */
  public void windowActivated() {    
  }
  public void windowDeactivated() {    
  }
}
