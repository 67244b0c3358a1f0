package com.zennotec.cp.app.gui.additional.browser;

import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.sys.utils.TreeNode;

/**
 * Supplies the columns and cell components the browser list uses to show a node's children.
 */
public interface BrowserColumnProvider
{

  /**
   * Returns a array containing the required list columns for the elements <code>children</code>.
   *
   * @param parent the parent element
   * @param children the elements to show
   * @return the list columns to show in the browser
   */

  public KListColumn[] getListColumns ( TreeNode parent, TreeNode[] children );

  /**
   * Returns the component to show in the browser for the given element and column.
   *
   * @param element the element to create the component for
   * @param column the column within the browser to obtain the component for
   * @return a component to place in the cell in the browser
   */

  public KScrollableComponent getListCellComponent ( TreeNode element, int column );
}
