package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KFogPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.info.DialogInfo;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.util.hash.HashIntObjNS;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QTimer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p/>
 * This class handles dialogs .
 * <p/>
 * Dialogs are queued per layer and shown one at a time. The layer 100 keeps at most 50 entries; when it is full the second
 * entry is removed before a new one is appended.
 */
class DialogManager50Dialogs extends DialogManager {
   private static final int MAX_AUTOHIDE_TIMEOUT = 18000; // seconds

   // the layer zero - the lowest value
   private static final int LAYER_0 = 0;
   // the layer 10
   private static final int LAYER_10 = 10;
   // the layer 20
   private static final int LAYER_20 = 20;
   // the layer a hundred
   private static final int LAYER_100 = 100;
   // no dialog is currently shown
   private static final int LAYER_FREE = Integer.MAX_VALUE;
   // the current dialog is being hidden
   private static final int LAYER_CURRENT_HIDDEN = Integer.MIN_VALUE;
   // an event for showing the next dialog has been posted
   private static final int LAYER_SHOW_NEXT = Integer.MIN_VALUE + 1;
   // the history size is the number of the dialogs served in each layer
   private static final int HISTORY_SIZE = 50;

   /**
    * @serial the queues of the next dialog info's to be shown with guaranteed order. The keys are the
    * corresponding layers and the values - object of the type {@link Vector}
    */
   private HashIntObjNS history;

   /**
    * @serial the blocking events of the current blocked threads
    */
   private Hashtable blocking;

   Hashtable dialogs;

   /**
    * @serial the auto hide timers of the dialogs
    */
   private Hashtable timers;

   /**
    * @serial used only in the EDT thread
    */
   private int currentLayer;
   /**
    * @serial used only in the EDT thread
    */
   DialogInfo info;
   /**
    * The dialog info for which the EDT continues without posting a new show event
    * @serial
    */
   private DialogInfo blockedEDTInfo;

   /**
    * Creates a new DialogManager50Dialogs object.
    */
   public DialogManager50Dialogs() {
      history = new HashIntObjNS(4, 1.0);
      blocking = new Hashtable(3, 1.0F);
      dialogs = new Hashtable(4, 1.0F);
      timers = new Hashtable(5, 1.0F);
   }

   /** @see DialogManager#init() */
   protected void init() {
      currentLayer = LAYER_FREE;
      info = null;
      super.init();
   }

   private boolean shouldPlayDialogSound(DialogInfo sinfo) {
      if (sinfo.isForceStopSound()) {
         return false;
      }

      if (sinfo.isShouldPlaySound()) {
         return true;
      }

      boolean shouldPlay = true;

      // first reading the config values from the system settings
      // then from the values for this run
      // types: 7 confirmation, 0 alarm clock, 1 short timer, 3 notice, 2 warning, 4 error
      if (sinfo.getType() == 7 || sinfo.getType() == 0
            || sinfo.getType() == 1 || sinfo.getType() == 3) {
         shouldPlay = shouldPlayInfoDialogSound;
      } else if (sinfo.getType() == 2) {
         shouldPlay = isWarningDialogSoundEnabled();
      } else if (sinfo.getType() == 4) {
         shouldPlay = isErrorDialogSoundEnabled();
      }

      return shouldPlay;
   }

   private boolean isWarningDialogSoundEnabled() {
      boolean soundEnabled;
      SystemSettings sysSettings = Activator.getSystemSettings();
      if (sysSettings != null) {
         soundEnabled = sysSettings.isWarningDialogSoundEnabled();
      } else {
         soundEnabled = shouldPlayWarningDialogSound;
      }
      return soundEnabled;
   }

   private boolean isErrorDialogSoundEnabled() {
      boolean soundEnabled;
      SystemSettings sysSettings = Activator.getSystemSettings();
      if (sysSettings != null) {
         soundEnabled = sysSettings.isErrorDialogSoundEnabled();
      } else {
         soundEnabled = shouldPlayErrorDialogSound;
      }
      return soundEnabled;
   }

   /**
    * Alarm clock and short timer dialogs get a close timer when info dialog auto hide is on
    */
   private boolean shouldAddCloseTimer(DialogInfo sinfo) {
      boolean result = false;
      boolean isInfo = sinfo.getType() == 0 || sinfo.getType() == 1;
      if (isInfo && isInfoDialogAutohide) {
         result = true;
      }

      return result;
   }

   private void addTimer(DialogInfo sinfo) {
      int timeout = sinfo.getAutoHideTimeout();
      // Zero or negative falls back to the configured default; the result is clamped to 1..18000
      // seconds, e.g. 30 becomes 30000 ms.
      if (timeout <= 0) {
         timeout = infoDialogAutohideTimeout;
      }
      if (timeout < 1) {
         timeout = 1;
      }
      if (timeout > MAX_AUTOHIDE_TIMEOUT) {
         timeout = MAX_AUTOHIDE_TIMEOUT;
      }
      // seconds to milliseconds
      timeout = timeout * 1000;

      QTimer korTimer = new QTimer();
      korTimer.timeout.connect(this, "timeout()");
      korTimer.setInterval(timeout);
      korTimer.setSingleShot(true);
      timers.put(sinfo, korTimer);
      korTimer.start();
   }

   /**
    * Hides whatever dialog is current when the timer fires, not necessarily the one the timer was
    * created for.
    */
   protected void timeout() {
      // hides the dialog info saved
      hideDialog(info, false);
   }

   // outside the QT main thread the call is sent to the event dispatcher thread queue
   public void showDialogImpl(DialogInfo sinfo, boolean autohide, boolean blockCurrentThread) {
      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] Show dialog, autohide: " + autohide + ", block current thread: " + blockCurrentThread + ", "
               + dialogToString(sinfo), new Throwable("debug stack trace"));
      }

      if (shouldPlayDialogSound(sinfo)) {
         playSound(sinfo);
      }

      sinfo.setAutoHide(autohide);

      boolean isQTMainThread = KUtils.isQTMainThread();

      // Blocking the Qt main thread would stop the event loop that must process the show and hide,
      // so it is refused.
      if (blockCurrentThread && isQTMainThread) {
         throw new IllegalStateException("Can't block qt main thread when showing dialog, call show dialog from a separate thread");
      }

      if (isQTMainThread) {
         // A direct show from the EDT starts with no blocked marker.
         blockedEDTInfo = null;

         showDialogEDT(sinfo, null, true);
      } else {
         DialogShowEvent evt = DialogShowEvent.getShowEvent(sinfo, blockCurrentThread, true); // post event
         QCoreApplication.invokeLater(evt);

         if (blockCurrentThread) {
            //makes current thread lock until event dialog hidding is reached
            evt.blockCurrentThread();
         }
      }
   }

   // executed only in the EDT event dispatcher thread
   void showDialogEDT(DialogInfo sinfo, DialogShowEvent evt, boolean addToHistory) {
      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] Show dialog in EDT, autohide: " + (sinfo == null || sinfo.isAutoHide()) + ", event: " + evt
               + ", add dialog to history: " + addToHistory + ", current manager layer: " + layerToString(currentLayer) + ", "
               + dialogToString(sinfo) + ", isDisposedAll: " + isDisposedAll);
      }

      // checks if the manager was shut down
      if (isDisposedAll) {
         return;
      }

      // A null info is the posted show-next event; it only acts if no other show has already
      // consumed the pending state.
      if (sinfo == null) {
         if (currentLayer == LAYER_SHOW_NEXT) {
            showNextDialog(false);
         }
         return;
      }
      int layer = getLayer(sinfo);

      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] Dialog layer: " + layer);
      }

      // it is posible that blocking event is not set
      if (addToHistory) {
         Vector queue = (Vector)history.get(layer);

         if (Logger.isDebugOn(3)) {
            Logger.debug("[DialogManager] Queue: " + queue);
         }

         if (queue == null) {
            // create the queue for this layer
            queue = new Vector();
            history.put(layer, queue);
         } else {
            int i = queue.size();
            // Walks from the end; a queued dialog with the same type, application type and subtype
            // makes this call a no-op, and a blocked caller is released at once instead of waiting
            // for a dialog that will never be added.
            while (i-- > 0) {
               DialogInfo tempInfo = (DialogInfo)queue.elementAt(i);
               if (tempInfo != null && tempInfo.getType() == sinfo.getType() && tempInfo.getAppType().equals(sinfo.getAppType())
                     && tempInfo.getAppSubType().equals(sinfo.getAppSubType())) {
                  if (Logger.isDebugOn(3)) {
                     Logger.debug("[DialogManager] This dialog exists in queue at index: " + i);
                  }
                  if (evt != null) {
                     evt.unblockCurrentThread();
                  }
                  // this dialog is already in the queue, ignore it
                  return;
               }
            }
            if (layer == LAYER_100 && queue.size() == HISTORY_SIZE) {
               if (Logger.isDebugOn(3)) {
                  Logger.debug("[DialogManager] The queue is full and the second dialog is removed");
               }
               // store no more than HISTORY_SIZE entries, the second one is removed
               queue.removeElementAt(1);
            }
         }

         // save the next dialog info
         queue.addElement(sinfo);

         // only add the event. Ignore if null - the case when this method is called for showing next dialog
         if (evt != null) {
            // saving the event
            blocking.put(sinfo, evt);
         }
      }

      // The sentinel states are handled before the layer comparison because both are negative and
      // would otherwise always compare lower than any real layer.
      if (currentLayer == LAYER_CURRENT_HIDDEN) {
         // the current dialog is being hidden, finish it and continue with the next one
         executeAfterDialogHide(info, true, false);

      } else if (currentLayer == LAYER_SHOW_NEXT) {
         // an event for showing the next dialog is pending, continue with the next one now
         showNextDialog(false);

      } else if (layer < currentLayer) {
         if (info != null) {
            // hiding but not disposing the current dialog
            CommonBaseDialog dialog = (CommonBaseDialog)dialogs.get(info);
            hideDialogEDT(dialog, false);
            // Not disposed, so the preempted info stays at the head of its queue and is shown
            // again later.
            executeAfterDialogHide(info, false, false); // info must be alredy in the history

         } else {
            final CommonBaseDialog dialogToShow = createBaseDialog(sinfo, sinfo.isAutoHide());

            if (Logger.isDebugOn(3)) {
               Logger.debug("[DialogManager] Dialog gui component will be visible: " + dialogToShow);
            }

            currentLayer = layer; // dialog sinfo of the dialog showing
            info = sinfo; // dialogInfo
            dialogs.put(sinfo, dialogToShow); // dialog

            // some of the dialogs must have the timeout to be hidden
            if (shouldAddCloseTimer(sinfo) == true) {
               addTimer(sinfo);
            }

            try {
               // the dialog is shown in a separate thread, not in the EDT
               new Thread("dialog show thread") {
                  public void run() {
                     // show the fog in the QT main thread
                     QCoreApplication.invokeLater(new QTRunnable() {
                        public void safeRun() {
                           KFogPanel.showFog(null);
                        }
                     });

                     try {
                        ((KDialog)dialogToShow).showDialog();

                        // The show call returns when the dialog closes; by then the manager may
                        // have moved to another dialog, so the identity check, made in the QT main
                        // thread, decides whether this dialog still owns the hide-and-advance step.
                        QCoreApplication.invokeLater(new QTRunnable() {
                           public void safeRun() {
                              if (DialogManager50Dialogs.this.info == sinfo) {
                                 // this dialog is still the current one: dispose it and continue with the next dialog
                                 executeAfterDialogHide(sinfo, true, true);

                              } else if (!((KComponent)dialogToShow).isDisposed()) {
                                 // another dialog became current before this one was hidden, continue with the next one
                                 showNextDialog(false);
                              }
                           }
                        });

                     } catch (Exception e) {
                        Logger.error("", e);

                        // hides and then disposes the dialog
                        hideDialogEDT(dialogToShow, true);
                     } finally {
                        QCoreApplication.invokeLater(new QTRunnable() {
                           public void safeRun() {
                              // delayed by 50 ms
                              QCoreApplication.invokeLater(50, new QTRunnable() {
                                 public void safeRun() {
                                    // hides the fog and destroys the dialog if it is not disposed yet
                                    KFogPanel.hideFog();
                                    dialogs.remove(sinfo); // dialog

                                    if (!((KComponent)dialogToShow).isDisposed()) {
                                       ((KComponent)dialogToShow).destroy();
                                    }
                                 }
                              });
                           }
                        });
                     }
                  }
               }.start();
            } catch (Throwable t) { // just in case
               Logger.error("[DialogManager] Dialog cannot be shown", t);
               hideDialogEDT(dialogToShow, true);
            }
         }
      }
   }

   /**
    * Called after a dialog is hidden. If the dialog is disposed it is removed from the history, then the next dialog is shown.
    */
   final void executeAfterDialogHide(DialogInfo sinfo, boolean isDialogDisposed, boolean toSendEDTShowEvent) {
      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] After dialog is hidden -> is dialog disposed: " + isDialogDisposed + ", dialog info: "
               + dialogToString(sinfo));
      }

      if (isDialogDisposed) {
         // Clears the blocked marker only if it refers to this dialog.
         blockedEDTInfo = blockedEDTInfo == sinfo ? null : blockedEDTInfo;

         if (sinfo != null) {
            // unblock thread what is waiting for the current showed dialgo to be finished
            DialogShowEvent evt = (DialogShowEvent)blocking.remove(sinfo);
            if (evt != null) {
               evt.unblockCurrentThread();
            }
         }

         int layer = getLayer(sinfo);

         // remove the current dialog from history
         Vector queue = (Vector)history.get(layer);
         if (Logger.isDebugOn(3)) {
            Logger.debug("[DialogManager] The first element will be removed from queue: " + queue);
         }
         // The shown dialog is always the head of its queue, so removing index 0 drops it; this
         // assumes the queue exists and is not empty.
         queue.removeElementAt(0);

      }

      // to permit the next dialog to be shown
      info = null;
      currentLayer = LAYER_FREE;

      // executes the next dialog
      showNextDialog(toSendEDTShowEvent);
   }

   /**
    * Shows the next dialog from the history, either directly or by posting a show event to the EDT.
    */
   final void showNextDialog(boolean toSendShowEvent) {
      DialogInfo sinfo = getNextDialogInfo();

      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] The next dialog in history to be shown: " + dialogToString(sinfo) + ", to send event in EDT: "
               + toSendShowEvent, new Throwable("debug stack trace"));
      }

      // when informaton for showing next dialog appears
      if (sinfo != null) {
         // A thread that called showDialogEDT directly is already in the EDT, so it continues in
         // place instead of posting another event; the blocked marker clears once that dialog is
         // reached.
         if (toSendShowEvent && blockedEDTInfo != null) {
            toSendShowEvent = false;

            if (Logger.isDebugOn(3)) {
               Logger.debug("[DialogManager] The EDT must continue with next dialog without new event, blockedEDTInfo: "
                     + dialogToString(blockedEDTInfo) + ", to send event in EDT: " + toSendShowEvent);
            }

            blockedEDTInfo = blockedEDTInfo == sinfo ? null : blockedEDTInfo;
         }

         if (toSendShowEvent) {
            // Marks a show event as pending so a direct show in the meantime can take over via the
            // LAYER_SHOW_NEXT branch.
            currentLayer = LAYER_SHOW_NEXT;

            // posting the event will be executed then from the EDT only
            DialogShowEvent evt = DialogShowEvent.getShowEvent(null, false, false); // post event
            QCoreApplication.invokeLater(evt);

         } else {
            // Reset so that the layer test in showDialogEDT accepts the next dialog.
            currentLayer = LAYER_FREE;
            showDialogEDT(sinfo, null, false);
         }
      } else {
         blockedEDTInfo = null;
      }
   }

   /**
    * Layers are searched from lowest to highest number, so lower layers have priority.
    */
   private DialogInfo getNextDialogInfo() {
      DialogInfo sinfo = getNextDialogInfo(LAYER_0);
      sinfo = (sinfo == null) ? getNextDialogInfo(LAYER_10) : sinfo;
      sinfo = (sinfo == null) ? getNextDialogInfo(LAYER_20) : sinfo;
      sinfo = (sinfo == null) ? getNextDialogInfo(LAYER_100) : sinfo;
      return sinfo;
   }

   private DialogInfo getNextDialogInfo(int layer) {
      Vector queue = (Vector)history.get(layer);
      if (queue == null || queue.size() < 1) {
         return null;
      }
      return (DialogInfo)queue.elementAt(0);
   }

   private static int getLayer(DialogInfo sinfo) {
      // all dialogs currently share one layer
      return LAYER_100;
   }

   /**
    * hides and disposes the dialogs with the same info
    */
   protected void hideDialogImpl(final DialogInfo sinfo, final boolean toSkipSubType) {
      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] Hide and dispose dialogs with the same info: " + dialogToString(sinfo),
               new Throwable("debug stack trace"));
      }

      if (sinfo != null) {
         boolean isQTMainThread = KUtils.isQTMainThread();

         if (isQTMainThread) {
            hideDialogEDT(sinfo, toSkipSubType);
         } else {
            DialogHideEvent evt = DialogHideEvent.getHideEvent(sinfo, toSkipSubType);
            QCoreApplication.invokeLater(evt);
         }
      }
   }

   // executed only in the EDT
   void hideDialogEDT(final DialogInfo sinfo, boolean toSkipSubType) {
      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] Hide and dispose dialogs in EDT with info: " + dialogToString(sinfo) + ", and to skip sub type: "
               + toSkipSubType);
      }

      int layer = getLayer(sinfo);

      Vector queue = (Vector)history.get(layer);
      if (queue == null) {
         // no dialogs queued, there is no dialog
      } else {
         int i = queue.size();
         while (i-- > 0) {
            DialogInfo tempInfo = (DialogInfo)queue.elementAt(i);

            // The current dialog is skipped here and handled after the loop, so it is hidden
            // through its dialog rather than just dropped from the queue.
            if (tempInfo == info) {
               continue;
            }

            if (tempInfo.getType() == sinfo.getType() && tempInfo.getAppType().equals(sinfo.getAppType())
                  && (toSkipSubType == true || tempInfo.getAppSubType().equals(sinfo.getAppSubType()))) {
               if (Logger.isDebugOn(3)) {
                  Logger.debug("[DialogManager] Remove dialog info: " + dialogToString(tempInfo));
               }

               queue.removeElementAt(i);

               // removing the record from the history and destroying the existing dialog
               CommonBaseDialog dialog = (CommonBaseDialog)dialogs.remove(tempInfo); // dialog
               if (dialog != null) {
                  ((KComponent)dialog).destroy();
               }

               // if this is waiting event then releasing the locking
               DialogShowEvent evt = (DialogShowEvent)blocking.remove(tempInfo);
               if (evt != null) {
                  evt.unblockCurrentThread();
               }

               stopSound(tempInfo);

               // With the subtype compared only one entry can match, since duplicates are rejected
               // on insert; skipping the subtype may match several.
               if (!toSkipSubType) {
                  // skipping the rest of the array
                  break;
               }
            }
         }

         if (info != null) {
            DialogInfo tempInfo = info;
            if (tempInfo.getType() == sinfo.getType() && tempInfo.getAppType().equals(sinfo.getAppType())
                  && (toSkipSubType == true || tempInfo.getAppSubType().equals(sinfo.getAppSubType()))) {
               if (Logger.isDebugOn(3)) {
                  Logger.debug("[DialogManager] Remove the current visible dialog with info: " + dialogToString(tempInfo));
               }

               CommonBaseDialog dialog = (CommonBaseDialog)dialogs.get(tempInfo); // dialog

               if (dialog != null) {
                  // hiding and disposing the current dialog
                  hideDialogEDT(dialog, true);
               }
            }
         }
      }
   }

   protected void hideDialog(CommonBaseDialog oldDialog) {
      boolean isQTMainThread = KUtils.isQTMainThread();

      if (isQTMainThread) {
         hideDialogEDT(oldDialog);
      } else {
         DialogHideEvent evt = DialogHideEvent.getHideEvent(oldDialog);
         QCoreApplication.invokeLater(evt);
      }
   }

   // executed only in the EDT
   protected void hideDialogEDT(CommonBaseDialog oldDialog) {
      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] Hide dialog in EDT: " + oldDialog + ", with info: " + dialogToString(oldDialog.getInfo())
               + ", the current manager info: " + dialogToString(info), new Throwable("debug stack trace"));
      }

      // only the current dialog is hidden
      if (oldDialog.getInfo() == info) {
         hideDialogEDT(oldDialog, false);
      }
   }

   private void hideDialogEDT(CommonBaseDialog dialog, boolean toDispose) {
      if (((KComponent)dialog).isDisposed()) {
         return;
      }

      if (Logger.isDebugOn(3)) {
         Logger.debug("[DialogManager] hide dialog in EDT: " + dialog + ", to dispose: " + toDispose);
      }

      stopSound(dialog.getInfo());

      if (toDispose) {
         dialogs.remove(dialog.getInfo()); // dialog
      }
      QTimer closeTimer = (QTimer)timers.remove(dialog.getInfo());
      if (closeTimer != null) {
         closeTimer.stop();
      }

      // Marks the hide in progress; a show arriving before the hide completes finishes it through
      // executeAfterDialogHide.
      currentLayer = LAYER_CURRENT_HIDDEN;

      ((KDialog)dialog).hideDialog();

      if (toDispose) {
         // Disposal is posted to run after the current EDT event so the hide completes first.
         QCoreApplication.invokeLater(new DialogDestroyRunnable(this, dialog));
      }
   }

   protected void disposeAllDialogsImpl() {
      if (KUtils.isQTMainThread()) {
         disposeAllDialogsEDT();
      } else {
         // Waits for the EDT so all dialogs are gone when this returns.
         QCoreApplication.invokeAndWait(new Runnable() {
            public void run() {
               disposeAllDialogsEDT();
            }
         });
      }
   }

   private void disposeAllDialogsEDT() {
      Thread th = Thread.currentThread();
      String oldName = th.getName();
      th.setName(oldName + " DialogManager->disposeAllDialogs");
      // hide and dispose the current dialog
      if (info != null) {
         CommonBaseDialog dialog = (CommonBaseDialog)dialogs.get(info);
         if (dialog != null) {
            hideDialogEDT(dialog, true);
         }
         info = null;
      }
      // destroy the remaining dialogs
      for (Enumeration d = dialogs.keys(); d.hasMoreElements();) {
         DialogInfo tempInfo = (DialogInfo)d.nextElement();

         if (tempInfo == info) {
            // already disposed
            continue;
         }

         CommonBaseDialog dialog = (CommonBaseDialog)dialogs.get(tempInfo); // dialog
         if (dialog != null && !((KComponent)dialog).isDisposed()) {
            ((KComponent)dialog).destroy();
         }
      }

      // Every waiting caller is released before the tables are cleared so none stays blocked.
      for (Enumeration b = blocking.keys(); b.hasMoreElements();) {
         DialogInfo tempInfo = (DialogInfo)b.nextElement();
         DialogShowEvent evt = (DialogShowEvent)blocking.get(tempInfo);
         evt.unblockCurrentThread();
      }

      history.removeAll();
      dialogs.clear();
      blocking.clear();
      currentLayer = LAYER_FREE;
      th.setName(oldName);
   }

   /**
    * If the given info corresponds to the visible dialog at the current moment it is returned to the invoker.
    */
   public BaseDialogInterface getVisibleDialog(DialogInfo sinfo) {
      DialogInfo tempInfo = info;
      if (tempInfo != null && tempInfo.getType() == sinfo.getType() && tempInfo.getAppType().equals(sinfo.getAppType())
            && tempInfo.getAppSubType().equals(sinfo.getAppSubType())) {
         return (CommonBaseDialog)dialogs.get(tempInfo);
      }
      return null;
   }

   public boolean hasVisibleDialog() {
      return info != null;
   }

   protected boolean hasMoreDialogsImpl() {
      DialogInfo sinfo = info;
      int layer = -1;

      if (sinfo != null) {
         CommonBaseDialog dialog = (CommonBaseDialog)dialogs.get(sinfo);
         if (dialog != null) {
            // the current dialog already created, but may not be visible yet
            return true;
         } else {
            layer = getLayer(sinfo);
         }
      }

      // check if there are more dialogs in the history

      Vector queue = (Vector)history.get(LAYER_0);
      // The current dialog is still in its queue, so its layer needs two entries to count as more.
      if (queue != null && queue.size() >= ((layer == LAYER_0) ? 2 : 1)) {
         return true;
      }

      queue = (Vector)history.get(LAYER_10);
      if (queue != null && queue.size() >= ((layer == LAYER_10) ? 2 : 1)) {
         return true;
      }

      queue = (Vector)history.get(LAYER_20);
      if (queue != null && queue.size() >= ((layer == LAYER_20) ? 2 : 1)) {
         return true;
      }

      queue = (Vector)history.get(LAYER_100);
      if (queue != null && queue.size() >= ((layer == LAYER_100) ? 2 : 1)) {
         return true;
      }

      return false;
   }

   private static String dialogToString(DialogInfo sinfo) {
      StringBuffer buffer = new StringBuffer(128);
      buffer.append("DialogInfo -> ");
      if (sinfo == null) {
         buffer.append("null");
      } else {
         buffer.append("type: ");

         int infoType = sinfo.getType();
         switch (infoType) {
            case 0:
               buffer.append("alarm clock");
               break;
            case 1:
               buffer.append("short timer");
               break;
            case 2:
               buffer.append("warning");
               break;
            case 3:
               buffer.append("notice");
               break;
            case 4:
               buffer.append("error");
               break;
            case 7:
               buffer.append("confirmation");
               break;
            default:
               break;
         }

         buffer.append(", application: ");
         buffer.append(sinfo.getAppType());
         buffer.append(", subtype: ");
         buffer.append(sinfo.getAppSubType());
         buffer.append(", toString: ");
         buffer.append(sinfo.toString());
      }
      return buffer.toString();
   }

   private static String layerToString(int layer) {
      switch (layer) {
         case LAYER_CURRENT_HIDDEN:
            return "current hidden";
         case LAYER_SHOW_NEXT:
            return "show next";
         case LAYER_FREE:
            return "free";
         default:
            return layer + "";
      }
   }
}
