// Stand-in for com.zalnoren.util.timer.TimerListener (maker's utility library): is notified by the timer service.
// TimerImpl is the working service, registered by TimerActivator.
package com.zalnoren.util.timer;

public interface TimerListener {

    void timer(int event);
}
