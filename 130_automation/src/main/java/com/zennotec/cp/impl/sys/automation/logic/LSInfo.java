package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.impl.sys.automation.TimeImpl;
import com.zennotec.cp.sys.automation.Time;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatistics;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatus;

/**
 * Status and statistics for a specific logic scheme.
 */
public class LSInfo implements LogicSchemeStatus, LogicSchemeStatistics {
  /**
   * The App ID prefix used by worksheets. Used to show the name of
   * worksheets instead of the full app. id associated with them.
   */
  public static final String WORKSHEET = "Worksheet";

  private String friendlyName;
  private String status;
  private int overflowNumber;
  private boolean isActive = false;

  /**
   * Time when the scheme was activated.
   */
  private TimeImpl lsStartTime;

  /**
   * Contains the last time when an overflow was reported or <code>null</code>.
   * It is set in {@link #addOverflow}.
   */
  private TimeImpl lsLastOverflowTime;

  /**
   * Contains the last time for full evaluation or <code>null</code>.
   * It is set in {@link #setExecutionNumber}.
   */
  private TimeImpl lsLastExecutionTime;

  /**
   * Indicate the number of executions.
   */
  private int lsExecutionNumber;

  /**
   * Indicate the number of functions in the Logic Scheme.
   */
  protected int lsFunctionCount;

  /**
   * Indicate the number of times the event queue overflowed.
   */
  private int queueOverflowNumber;

  /**
   * Determines the name to be shown for the corresponding logic scheme.
   * @param appUniqId The application unique identifier for the logic scheme,
   * as passed to {@link LogicCommandProviderImpl#setConfig} method.
   */
  public LSInfo(String appUniqId) {
    // Worked example: "Worksheet:Pump A" gives "Pump A", while "Worksheet" with no colon, or any
    // other id, is used whole. A null id throws NullPointerException at startsWith.
    friendlyName = null;
    // For worksheets appUniqId has the form Worksheet:<name>
    if (appUniqId.startsWith(WORKSHEET)) {
      // Only the first colon counts, so "Worksheet:a:b" gives "a:b". The prefix check is case
      // sensitive and also matches ids such as "WorksheetX:y".
      int i = appUniqId.indexOf(':');
      if (i != -1)
        friendlyName = appUniqId.substring(i + 1).trim();
    }
    if (friendlyName == null)
      friendlyName = appUniqId;
  }

  /**
   * The name of the logic scheme, derived from its application id.
   */
  public String getName() {
    return friendlyName;
  }

  /**
   * Return the number of received overflow messages.
   */
  public int getOverflowNumber() {
    return overflowNumber;
  }

  /**
   * Increase the overflow count and remember the time of the overflow.
   *
   * @param id Not used.
   */
  public void addOverflow(String id) {
    overflowNumber++;
    // A new time object is made on each overflow, so a Time returned earlier by
    // getLastOverflowTime keeps the older moment.
    lsLastOverflowTime = new TimeImpl();
  }

  /**
   * Return status of running logic scheme.
   *
   * @return The status set by setStatus, or "--" for currently not
   * active scheme.
   */
  public String getStatus() {
    // The stored status is kept while inactive and is returned again once the scheme is activated.
    return isActive ? status : "--";
  }

  protected void setStatus(String aStatus) { status = aStatus;}

  /**
   * Return <code>true</code> if this logic scheme is running and do its work.
   */
  public boolean isActive() { return isActive; }

  /**
   * Sets whether this scheme is active. Activating it also records the
   * start time.
   */
  protected void setActive(boolean aIsActive) {
    isActive = aIsActive;
    if (isActive) {
      // Only activation sets the start time; deactivating leaves the old start time in place.
      lsStartTime = new TimeImpl();
    }
  }

  /**
   * Reset the overflow, execution, queue overflow property.
   */
  public void ResetStatistics() {
    // The start time, active flag and function count are left as they are.
    overflowNumber = 0;
    lsExecutionNumber = 0;
    lsLastExecutionTime = null;
    lsLastOverflowTime = null;
    queueOverflowNumber = 0;
  }

  /**
   * Get the number of executions.
   */
  public int getExecutionNumber()   { return lsExecutionNumber; }

  /**
   * Set the number of executions and update the last execution time.
   * @param num The number of executions.
   */
  public void setExecutionNumber(int num) {
    lsExecutionNumber = num;
    // The existing time object is updated in place, so a Time returned earlier by
    // getLastExecutionTime also moves forward.
    if (lsLastExecutionTime == null)
      lsLastExecutionTime = new TimeImpl(System.currentTimeMillis());
    else
      lsLastExecutionTime.setMillis(System.currentTimeMillis());
  }

  /**
   * Get the number of functions in the Logic Scheme.
   */
  public int getFunctionNumber()    { return lsFunctionCount; }

  /**
   * Get the the last time the full evaluation of the logic scheme was done.
   */
  public Time getLastExecutionTime() { return lsLastExecutionTime; }

  /**
   * Get the last time an overflow was reported for the logic scheme.
   */
  public Time getLastOverflowTime() { return lsLastOverflowTime; }

  /**
   * Get the time the logic scheme was activated.
   */
  public Time getStartTime()        { return lsStartTime; }

  /**
   * Increment the number of incoming queue overflows.
   */
  public void addQueueOverflow() { queueOverflowNumber++; }

  /**
   * Get the number of times the incoming queue has overflowed.
   */
  public int getQueueOverflowNumber() { return queueOverflowNumber;}
}
