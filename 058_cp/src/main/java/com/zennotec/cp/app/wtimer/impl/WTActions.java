/*
 * User actions a controller accepts: toggling programs and alarm times by index, opening edit
 * pages, setting fields of the timer being edited and committing them with commitTimerPage.
 */
package com.zennotec.cp.app.wtimer.impl;

public interface WTActions {

    void setFullScreenView(WTFullScreenView fsView);

    void setProgramActive(int idx, boolean isActive);

    void setAlarmTimeActive(int idx, boolean isActive);

    void editProgram(int idx);

    void editTimerValidities(int idx);

    void editTimerProperties(int idx);

    void setTimerValidity(byte[] relations);

    void editValidityInterval(int intervalIndex);

    void setValidityDays(int[] selected);

    void setTriggerTime(String triggerTime);

    void setAstro(boolean isAstro);

    void setDaysOfWeekActive(boolean[] daysOfWeek);

    void setLimited(boolean isLimited);

    void setNotBefore(String notBefore);

    void setNotAfter(String notAfter);

    void commitTimerPage();

    int getSelectedProgramIndex();

    String[] getIntervalNames();
}
