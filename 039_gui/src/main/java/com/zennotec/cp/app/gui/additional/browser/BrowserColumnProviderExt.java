package com.zennotec.cp.app.gui.additional.browser;

import java.util.Comparator;

/**
 * Column provider that also gives a sort comparator per column.
 */
public interface BrowserColumnProviderExt extends BrowserColumnProvider
{
  /**
   * Returns the comparator applied on column <code>column</code>.
   *
   * @param column the column to get the comparator for
   * @return the column comparator
   */

  public Comparator getListComparator ( int column );
}
