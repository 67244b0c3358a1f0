/*
 * Weekly timer application with a vacation listener and a factory for vacation-aware validity
 * managers.
 */
package com.zennotec.cp.app.wtimer;

public interface SWTimerApplication extends WTimerApplication {
    
    void setSWTimerVacationListener(SWTimerVacationListener vacationListener);

    SWTValidityDataManager getSWValidityDataManager(int[] validityDays);
}
