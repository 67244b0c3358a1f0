package com.zennotec.cp.app.gui.additional.browser;

import com.zennotec.cp.sys.utils.TreeNode;

/**
 * Receives nodes opened or chosen in the browser: a listed folder when notification is on, or a
 * leaf on highlight.
 */
public interface BrowserSelectionListener
{

  /**
   * Called by the browser whenever an item in the browser gets selected.
   *
   * @param item the item which gets selected
   */

  public void browserItemSelected ( TreeNode item );
}
