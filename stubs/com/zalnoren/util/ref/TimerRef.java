/*
 * Stand-in for the maker's static timer access (com.zalnoren.util.ref.TimerRef): notifies a
 * TimerListener once after a timeout, on the timer stand-in (com.zalnoren.util.timer.TimerImpl).
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.timer.TimerImpl;
import com.zalnoren.util.timer.TimerListener;

public class TimerRef {

  private static TimerImpl timer;

  private static synchronized TimerImpl timer() {
    if (timer == null) {
      timer = new TimerImpl();
    }
    return timer;
  }

  /**
   * Calls listener.timer(event) once after timeout milliseconds; a pending notification of the
   * same listener and event is replaced.
   */
  public static void notifyAfter(TimerListener listener, long timeout, int event) {
    timer().addNotifyListener(listener, 5, 0, timeout, event);
  }

  /**
   * Calls listener.timer(event) after timeout milliseconds, once or (type 1) every timeout.
   */
  public static void addNotifyListener(TimerListener listener, int priority, int type, long timeout, int event) {
    timer().addNotifyListener(listener, priority, type, timeout, event);
  }

  /**
   * Cancels a pending notification of the listener with that event.
   */
  public static void removeListener(TimerListener listener, int event) {
    timer().removeListener(listener, event);
  }
}
