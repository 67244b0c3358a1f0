package com.zennotec.cp.app.gui.additional.browser;

import com.zennotec.cp.app.gui.util.InterruptableJob;

/**
 * Runs listing jobs in place of the default executor; the browser calls it with the names "Show
 * files" and "Listing files ...".
 */
public interface BrowserUtilProvider
{

  /**
   * Executes the long running <code>job</code>.
   *
   * @param job the job executed
   * @param operationName the name of the operation
   * @param interruptMessage the message describing the running job
   */

  public void executeLongJob ( InterruptableJob job, String operationName, String interruptMessage );
}
