package com.zennotec.cp.impl.app.shell;

import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class InactivityTimer implements TimerListener, ActionListener
{
  private Timer mguiTimer;
  private com.zalnoren.util.timer.Timer fwTimer;
  private final ActionListener listener;
  private BundleContext bc;
  private boolean repeats;
  private int initialDelayMillis;
  private int delayMillis;
  private final boolean useMGUITimer;
  /**
   * Not volatile or synchronized; the guard only holds for calls on one thread.
   */
  boolean isExecuting = false;

  /**
   * Creates a timer that fires after <code>delay</code> milliseconds.
   * @param delay     Delay in milliseconds between two consecutive firings of the timer
   * @param listener  Listener notified when the timer fires
   * @param useMGUITimer    If true uses MGUI.Timer, otherwise uses FW.Timer API
   */
  public InactivityTimer(int delay, ActionListener listener, boolean useMGUITimer)
  {
    this.delayMillis = delay;
    this.listener = listener;
    this.useMGUITimer = useMGUITimer;
    if (useMGUITimer) {
      mguiTimer = new Timer(delay, this);
    }
  }

  /**
   * Sets whether the MGUI timer fires periodically or just once.
   * @param repeats <code>true</code> if the timer should fire periodically; <code>false</code>
   * 								otherwise.
   */
  public void setRepeats(boolean repeats)
  {
    // The value is kept for both modes, but only the MGUI timer uses it; the framework timer is
    // always armed with the same call in start.
    this.repeats = repeats;
    if (useMGUITimer) {
      mguiTimer.setRepeats(repeats);
    }
  }

  /**
   * Sets the MGUI timer's initial delay, the time to wait before the first event.
   * @param initialDelayMillis The number of milliseconds between the time the timer is started and
   * 							 the arrival of the first timer event
   */
  public void setInitialDelay(int initialDelayMillis)
  {
    this.initialDelayMillis = initialDelayMillis;
    if (useMGUITimer) {
      mguiTimer.setInitialDelay(initialDelayMillis);
    }
  }

  /**
   * Sets the timer's delay property.
   * @param delayMillis The number of milliseconds between consecutive timer events.
   */
  public void setDelay(int delayMillis)
  {
    this.delayMillis = delayMillis;
    if (useMGUITimer) {
      mguiTimer.setDelay(delayMillis);
    }
  }

  /**
   * Starts the Timer, causing it to start sending action events to its listeners
   */
  public void start()
  {
    if (useMGUITimer) {
      mguiTimer.start();
    }
    else {
      com.zalnoren.util.timer.Timer t = getTimer();
      if (t != null) {
        // Uses delayMillis only; the initial delay does not apply to the framework timer. Event id
        // 0 matches the one removed in stop.
        t.addNotifyListener(this, 1, 0, delayMillis, 0);
      }
    }
  }

  /**
   * Stops the Timer, causing it to stop sending action events to its listeners
   */
  public void stop()
  {
    if (useMGUITimer) {
      mguiTimer.stop();
    }
    else {
      com.zalnoren.util.timer.Timer t = getTimer();
      if (t != null) {
        t.removeListener(this, 0);
      }
    }
  }

  /**
   * Stops and starts the Timer again.
   * It can be used for non-repeating Timers to restart them
   */
  public void restart()
  {
    // Stopping first keeps a second registration of the same listener from piling up.
    stop();
    start();
  }

  /**
   * Sets the BundleContext - used to get the com.zalnoren.util.timer.Timer service.
   * Has any effect only if the Timer is initialized with useMGUITimer == false
   * @param bc BundleContext
   */
  public void setBundleContext(BundleContext bc)
  {
    this.bc = bc;
  }

  private com.zalnoren.util.timer.Timer getTimer()
  {
    // Throws NullPointerException if no bundle context was set.
    ServiceReference sRef = bc.getServiceReference(
            (timerClass != null ? timerClass :
                  (timerClass = classForName("com.zalnoren.util.timer.Timer"))).getName());
    if (sRef != null) {
      com.zalnoren.util.timer.Timer tim = (com.zalnoren.util.timer.Timer)bc.getService(sRef);
      bc.ungetService(sRef);
      return tim;
    }
    return null;
  }

  /**
   * From TimerListener
   */
  public void timer(int timerType)
  {
    inactivityAction();
  }

  /**
   * From ActionListener
   */
  public void actionPerformed(ActionEvent e)
  {
    inactivityAction();
  }

  private void inactivityAction()
  {
    // guards against re-entrant calls while the listener is running
    if (isExecuting) {
      return;
    }
    isExecuting = true;
    // If the listener throws, isExecuting stays true and every later firing is ignored.
    listener.actionPerformed(new ActionEvent(this, 0, "InactivityTimer"));
    isExecuting = false;
  }

  static Class timerClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
