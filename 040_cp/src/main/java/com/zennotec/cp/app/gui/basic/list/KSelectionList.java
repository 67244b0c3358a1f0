/*
 * Holds rows of Object[] cells in the model of a KList and lets callers address them by insertion
 * order while the display may be sorted by one column. The order array maps each display position
 * to the insertion index of the row shown there. swap keeps order in step with the row array
 * during heap sorting, reversing and restoring, and getActualRow and getOrderRow translate in each
 * direction. Adding, inserting or replacing data runs updateOrder, which extends the mapping and
 * re-sorts when a sort column is set; updateRow defers this while a batch is open. createList must
 * run before the row, highlight and listener methods, because they all use the list it creates.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

import java.util.Vector;

public class KSelectionList extends PComponent implements ListConstants
{
  /**
   * Given to KList to choose its renderer; KList also filters selection events by it.
   */
  protected int listType;
  private KList list;
  private KListActionListener listener;
  /**
   * While set, updateRow skips re-sorting; hasListUpdates records that a re-sort was skipped, so
   * setListUpdating(false) can do it once.
   */
  private boolean isListUpdating;
  private boolean hasListUpdates;
  /**
   * order[i] is the insertion index of the row shown at display position i; only the first length
   * entries are valid, and the array grows as rows arrive.
   */
  protected int[] order;
  protected boolean ascending;
  /**
   * -1 means unsorted, in which case rows are shown in insertion order.
   */
  protected int sortingColumn;
  /**
   * Number of valid entries in order; setting it to zero makes updateOrder rebuild the mapping for
   * every row.
   */
  protected int length;

  public KSelectionList(int listType)
  {
    this.listType = listType;
    this.uiKey = "SelectionListUI";
    this.order = new int[5];
    this.sortingColumn = -1;
    this.length = 0;
    this.isListUpdating = false;
    this.hasListUpdates = false;

    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
    boolean isRightToLeft = Boolean.getBoolean("bje.cp.rtl.user");
    setRightToLeft(isRightToLeft);

    updateUI();
  }

  /**
   * The installed UI must be a KSelectionListUI, because the header, highlight, column, batch and
   * sort methods cast ui to it.
   */
  public void updateUI()
  {
    setUI(LookAndFeel.getLFUI(this));
  }

  public KList createList()
  {
    // The other row, highlight and listener methods all use the list stored here, so this must be
    // called before them.
    this.list = new KList(this);
    return this.list;
  }

  public void dispose()
  {
    this.listener = null;
    super.dispose();
  }

  public int getListType()
  {
    return this.listType;
  }

  public void setHeaders(Object[] headers)
  {
    ((KSelectionListUI)this.ui).setHeaders(headers);
  }

  public void updateHeader(Object data, int columnNumber)
  {
    ((KSelectionListUI)this.ui).updateHeader(data, columnNumber);
  }

  public void setKListActionListener(KListActionListener listener)
  {
    // KList listens for selection changes only while a listener is set; the identity check skips
    // redundant toggles.
    if (this.listener != listener)
    {
      this.listener = listener;
      list.setListener(listener != null);
    }
  }

  // list to order conversions
  private int getActualRow(int row)
  {
    // Display position to insertion index, e.g. order {2,0,1} turns position 0 into 2; positions
    // at or beyond the array's capacity become 0.
    synchronized (order)
    {
      if (row >= order.length)
      {
        row = 0;
      }
      else if (row == -1)
      {
        // -1 means no highlighted row and is passed on unchanged
      }
      else
      {
        row = order[row];
      }
      return row;
    }
  }

  // order to list conversions
  private int getOrderRow(int row)
  {
    // Linear search of the valid entries for the position holding insertion index row, e.g. order
    // {2,0,1} turns 2 into 0; negative or unmatched values come back unchanged.
    if (row >= 0)
    {
      synchronized (order)
      {
        for (int i = 0; i < length; i++)
        {
          if (order[i] == row)
          {
            row = i;
            break;
          }
        }
      }
    }
    return row;
  }

  public void selectionChanged(int rowNumber, int columnNumber, boolean selected)
  {
    // Read once so the check and the call use the same listener, even if the field is swapped in
    // the meantime.
    KListActionListener eventListener = this.listener;

    if (eventListener != null)
    {
      rowNumber = getActualRow(rowNumber);
      eventListener.selectionChanged(this, rowNumber, columnNumber, selected);
    }
  }

  public void highlightChanged(int rowNumber)
  {
    // Any real row switches on the UI's always-highlight mode; -1 leaves it unchanged.
    if (rowNumber > -1)
    {
      ((KSelectionListUI)this.ui).setAlwaysHighlight(true);
    }

    KListActionListener eventListener = this.listener;

    if (eventListener != null)
    {
      rowNumber = getActualRow(rowNumber);
      eventListener.highlightChanged(this, rowNumber);
    }
  }

  public void addRow(Object[] data)
  {
    list.getModel().addElement(data);
    // The new row gets the next insertion index and is moved into place if the list is sorted.
    updateOrder();
  }

  public void updateAllData(Vector data)
  {
    KListActionListener eventListener = this.listener;
    // Listener detached while the model data is replaced, so selection events caused by the swap
    // reach no listener.
    this.listener = null;

    list.getModel().setListData(data);

    this.listener = eventListener;
    // Resetting length makes updateOrder build an identity mapping for all the new rows before any
    // re-sort.
    this.length = 0;
    updateOrder();
  }

  public void updateAllData(Object[] data)
  {
    KListActionListener eventListener = this.listener;
    this.listener = null;

    list.getModel().setListData(data);

    this.listener = eventListener;
    this.length = 0;
    updateOrder();
  }

  public void insertRow(Object[] data, int rowNumber)
  {
    // Only an unsorted list honours the requested position; a sorted one appends and lets the
    // re-sort place the row.
    if (sortingColumn == -1)
    {
      rowNumber = getOrderRow(rowNumber);
      ListModel model = this.list.getModel();

      synchronized (model.getModelLock())
      {
        // Negative positions insert at the top and positions past the end append.
        rowNumber = (rowNumber < 0) ? 0 : rowNumber;
        if (rowNumber >= model.size())
        {
          model.addElement(data);
        }
        else
        {
          model.insertElementAt(data, rowNumber);
        }
      }

      updateOrder();
    }
    else
    {
      // add the new row to the end
      addRow(data);
    }
  }

  public void updateRow(Object[] data, int rowNumber)
  {
    updateRow(data, rowNumber, false);
  }

  public void updateRow(Object[] data, int rowNumber, boolean withImages)
  {
    rowNumber = getOrderRow(rowNumber);
    ListModel model = this.list.getModel();

    synchronized (model.getModelLock())
    {
      if ((rowNumber < 0) || (rowNumber >= model.size()))
      {
        return;
      }

      // Image cells of the replaced row are disposed only when withImages is set.
      if (withImages)
      {
        Object[] oldData = (Object[])model.elementAt(rowNumber);

        for (int d = 0; d < oldData.length; d++)
        {
          if (oldData[d] instanceof Image)
          {
            ((Image)oldData[d]).dispose();
          }
        }
      }

      model.setElementAt(data, rowNumber);
    }

    // Inside a batch the re-sort is only recorded, and setListUpdating(false) performs it once.
    if (isListUpdating)
    {
      hasListUpdates = true;
    }
    else
    {
      updateOrder();
    }
  }

  public Object[] getRow(int rowNumber)
  {
    return getRow(rowNumber, true);
  }

  public Object[] getRow(int rowNumber, boolean actualRow)
  {
    // With actualRow false the number is used directly as a display position.
    rowNumber = actualRow ? getOrderRow(rowNumber) : rowNumber;
    ListModel model = this.list.getModel();

    synchronized (model.getModelLock())
    {
      if ((rowNumber < 0) || (rowNumber >= model.size()))
      {
        return null;
      }

      return (Object[])model.elementAt(rowNumber);
    }
  }

  public boolean getSelection(int rowNumber, int columnNumber)
  {
    Object[] data = getRow(rowNumber);

    // The cell must hold a Boolean; a missing row reads as false.
    return (data == null) ? false : ((Boolean)data[columnNumber]).booleanValue();
  }

  public void setSelection(int rowNumber, int columnNumber, boolean isSelected)
  {
    // Mapped once here, so getRow is told not to map again.
    rowNumber = getOrderRow(rowNumber);
    Object[] data = getRow(rowNumber, false);

    if (data == null)
    {
      return;
    }

    // The row array is changed in place, so only that row's cell bounds are repainted; no re-sort
    // happens even if this is the sort column.
    data[columnNumber] = isSelected ? Boolean.TRUE : Boolean.FALSE;

    Rectangle bounds = list.getCellBounds(rowNumber, rowNumber);
    list.repaint(bounds);
    Rectangle.recycle(bounds);
  }

  public int getHighlightedRow()
  {
    // -1 for no highlight passes through getActualRow unchanged.
    return getActualRow(this.list.getSelectedIndex());
  }

  public int getHighlightedColumn()
  {
    return this.list.getSelectedColumn();
  }

  public void setHighlightedRow(int rowNumber)
  {
    setHighlightedRow(rowNumber, true);
  }

  public void setHighlightedRow(int rowNumber, boolean actualRow)
  {
    if (rowNumber == -1)
    {
      ((KSelectionListUI)this.ui).setAlwaysHighlight(false);
      this.list.clearSelection();
    }
    else
    {
      ((KSelectionListUI)this.ui).setAlwaysHighlight(true);
      // Caller rows are mapped to display positions unless actualRow is false; the row is scrolled
      // into view before it is selected.
      rowNumber = actualRow ? getOrderRow(rowNumber) : rowNumber;
      this.list.scrollRowToVisible(rowNumber);
      this.list.setSelectedIndex(rowNumber);
    }
  }

  public void removeRow(int rowNumber)
  {
    removeRow(rowNumber, false);
  }

  public void removeRow(int rowNumber, boolean withImages)
  {
    rowNumber = getOrderRow(rowNumber);
    ListModel model = this.list.getModel();

    synchronized (model.getModelLock())
    {
      if ((rowNumber < 0) || (rowNumber >= model.size()))
      {
        return;
      }

      if (withImages)
      {
        Object[] oldData = (Object[])model.elementAt(rowNumber);

        for (int d = 0; d < oldData.length; d++)
        {
          if (oldData[d] instanceof Image)
          {
            ((Image)oldData[d]).dispose();
          }
        }
      }

      model.removeElementAt(rowNumber);
    }

    // The mapping is adjusted only while sorted; order still holds the removed row's entry at this
    // point, so getActualRow yields its insertion index.
    if (this.sortingColumn != -1)
    {
      removeFromOrder(getActualRow(rowNumber));
    }
  }

  public void removeAllData()
  {
    removeAllData(false);
  }

  public void removeAllData(boolean withImages)
  {
    this.list.clearSelection();
    ListModel model = this.list.getModel();

    synchronized (model.getModelLock())
    {
      if (withImages)
      {
        // Walks the rows from last to first and disposes their Image cells.
        for (int k = model.size(); k-- > 0; )
        {
          Object[] data = (Object[])model.elementAt(k);

          for (int d = 0; d < data.length; d++)
          {
            if (data[d] instanceof Image)
            {
              ((Image)data[d]).dispose();
            }
          }
        }
      }

      model.removeAllElements();
    }

    // The order array keeps its capacity; only the valid count is reset.
    this.length = 0;
  }

  public int size()
  {
    return this.list.getModel().size();
  }

  public void updateData(Object value, int rowNumber, int columnNumber)
  {
    rowNumber = getOrderRow(rowNumber);
    ListModel model = this.list.getModel();

    synchronized (model.getModelLock())
    {
      if ((rowNumber < 0) || (rowNumber >= model.size()))
      {
        return;
      }

      Object[] data = (Object[])model.elementAt(rowNumber);

      // The old value is disposed if it is an Image, whatever the new value is.
      if ((data[columnNumber] instanceof Image))
      {
        ((Image)data[columnNumber]).dispose();
      }

      data[columnNumber] = value;
    }

    model.rowContentsChanged(rowNumber, rowNumber);

    // Only a change in the sort column can move the row, so only then is the list re-sorted.
    if (columnNumber == this.sortingColumn)
    {
      updateOrder();
    }
  }

  public void setColumnVisible(int columnNumber, boolean visible)
  {
    ((KSelectionListUI)this.ui).setColumnVisible(columnNumber, visible);
  }

  public void setListUpdating(boolean isListUpdating)
  {
    this.isListUpdating = isListUpdating;

    if (!(isListUpdating))
    {
      if (hasListUpdates)
      {
        updateOrder();
      }
    }

    ((KSelectionListUI)this.ui).setListUpdating(isListUpdating, hasListUpdates);
    hasListUpdates = false;
  }

  public void clearSort()
  {
    // Column -1 with newSort false restores insertion order.
    sort(-1, true, false);
    ((KSelectionListUI)this.ui).clearSort();
  }

  public void sort(int columnNumber, boolean forward)
  {
    sort(columnNumber, forward, true);
  }

  private void sort(int columnNumber, boolean forward, boolean newSort)
  {
    ListModel model = this.list.getModel();
    // The model rows are sorted as a copy and installed with setListData.
    Object[] list = model.toArray();

    synchronized (this.order)
    {
      // Captured as an insertion index before reordering, so the highlight can follow the same row
      // afterwards.
      int rowNumber = getHighlightedRow();

      // Sorting again on the same column only reverses the rows when the direction changes; the
      // same direction leaves them unchanged.
      if ((newSort) && (this.sortingColumn == columnNumber))
      {
        if (isAscending() != forward)
        {
          setAscending(forward);

          for (int i = 0, j = list.length - 1; i < j; j--, i++)
          {
            swap(list, i, j);
          }
        }
      }
      else
      {
        this.sortingColumn = columnNumber;
        setAscending(forward);
        if (columnNumber == -1)
        {
          // put the rows back in insertion order
          for (int i = 0; i < list.length; i++)
          {
            // Each swap sends the entry at i to its home position, e.g. order {2,0,1} becomes
            // {1,0,2}, then {0,1,2}.
            while (this.order[i] != i)
            {
              swap(list, i, this.order[i]);
            }
          }
        }
        else
        {
          // setAscending must come first, because compare reads the ascending field, not this
          // parameter.
          heapSort(list, columnNumber, forward);
        }
      }

      KListActionListener eventListener = this.listener;
      // Listener detached during setListData, as in updateAllData.
      this.listener = null;
      model.setListData(list);
      this.listener = eventListener;

      if (rowNumber != -1)
      {
        // The saved insertion index is mapped through the new order to find where the row landed.
        setHighlightedRow(rowNumber);
      }
    }
  }

  private void updateOrder()
  {
    synchronized (this.order)
    {
      if (size() > this.order.length)
      {
        // Doubles the capacity, or grows to the row count if that is larger; e.g. capacity 5
        // becomes 10 for 6 rows and 12 for 12 rows.
        int[] newOrder = new int[(size() > this.order.length * 2) ?
                                 size() : this.order.length * 2];
        System.arraycopy(this.order, 0, newOrder, 0, this.length);
        this.order = newOrder;
      }

      if (size() > this.length)
      {
        for (int i = this.length; i < size(); i++)
        {
          // Rows past length are new, and each takes its own position as its insertion index.
          this.order[i] = i;
        }
      }

      this.length = size();
      if (sortingColumn != -1)
      {
        // newSort false, so the stored column and direction are applied in full instead of being
        // read as a direction change.
        sort(this.sortingColumn, isAscending(), false);
      }
    }
  }

  /**
   * Deletes the entry holding insertion index rowNumber, shifts later entries left and lowers
   * every index above rowNumber by one, e.g. order {2,0,3,1} without 0 becomes {1,2,0}.
   */
  private void removeFromOrder(int rowNumber)
  {
    synchronized (this.order)
    {
      boolean restOfValues = false;

      for (int i = 0; i < this.length; i++)
      {
        if (restOfValues)
        {
          // move back all of the other elements that
          // are after the removed element
          this.order[i - 1] = this.order[i];
        }
        if (this.order[i] == rowNumber)
        {
          // found the removed row
          restOfValues = true;
        }
        else if ((restOfValues == false) && (this.order[i] > rowNumber))
        {
          this.order[i]--;
        }
        else if ((restOfValues == true) && (this.order[i - 1] > rowNumber))
        {
          this.order[i - 1]--;
        }
      }

      this.length = size();
    }
  }

  /**
   * In-place heap sort where compare(a, b) true means a belongs after b, so the row that belongs
   * last by that rule ends up last; empty and single-row arrays are left as they are.
   */
  public void heapSort(Object[] array, int sortCol, boolean ascending)
  {
    heapify(array, array.length, sortCol, ascending);

    int end = array.length - 1;
    while (end > 0)
    {
      // swap the root(maximum value) of the heap with the last element of the heap
      swap(array, end, 0);

      // put the heap back in max-heap order
      end--;
      siftDown(array, 0, end, sortCol, ascending);
    }
  }

  public void heapify(Object[] array, int count, int sortCol, boolean ascending)
  {
    // Last parent index; for count 0, integer division gives 0 and the sift below does nothing.
    int start = (count - 1) / 2;
    while (start >= 0)
    {
      // sift down the node at index start to the proper place such that all nodes
      // below the start index are in heap order
      siftDown(array, start, count - 1, sortCol, ascending);
      start--;
    }
  }

  public void siftDown(Object[] array, int start, int end, int sortCol,
    boolean ascending)
  {
    // end represents the limit of how far down the heap to sift
    int root = start;
    int child = root * 2 + 1;
    boolean temp;
    while (root * 2 + 1 <= end)
    {
      // root * 2 + 1 points to the left child
      child = root * 2 + 1;

      // A right child exists only when child is below end.
      temp = child < end;
      if (temp)
      {
        temp = !compare(((Object[])array[child])[sortCol],
          ((Object[])array[child + 1])[sortCol]);
        // if left child is smaller than right child, point child to right child
        if (temp)
        {
          child++;
        }
      }

      // if we aren't already in order
      temp = !compare(((Object[])array[root])[sortCol],
        ((Object[])array[child])[sortCol]);

      // Stops once the root already belongs after the chosen child; equal values still swap.
      if (!temp)
      {
        return;
      }
      else
      {
        swap(array, root, child);
        root = child;
      }
    }
  }

  /**
   * Returns true when obj1 belongs after obj2 in the direction of the ascending field. Nulls sort
   * first when ascending and last when descending. Strings compare ignoring case, images by
   * hashCode and other Comparables by compareTo, and any other pair counts as already in order.
   */
  private boolean compare(Object obj1, Object obj2)
  {
    if (obj1 instanceof String)
    {
      String str1 = (String)obj1;
      String str2 = (String)obj2;

      return ascending ?
             ((str2 == null) || (str1.compareToIgnoreCase(str2) > 0)) :
             ((str2 != null) && (str2.compareToIgnoreCase(str1) > 0));
    }
    else if ((obj1 == null) && (obj2 == null))
    {
      return false;
    }
    else if ((obj1 == null) || (obj2 == null))
    {
      return ascending ? (obj1 != null) : (obj1 == null);
    }
    else if (obj1 instanceof Image)
    {
      Image img1 = (Image)obj1;
      Image img2 = (Image)obj2;

      return ascending ?
             (img1.hashCode() > img2.hashCode()) :
             (img1.hashCode() <= img2.hashCode());
    }
    else if ((obj1 instanceof Comparable) && (obj2 instanceof Comparable))
    {
      Comparable c1 = (Comparable)obj1;
      Comparable c2 = (Comparable)obj2;

      return ascending ? (c1.compareTo(c2) > 0) : (c2.compareTo(c1) > 0);
    }

    return false;
  }

  /**
   * Every row move goes through here, so order stays in step with the row array.
   */
  private void swap(Object[] list, int l, int r)
  {
    int t = this.order[l];
    this.order[l] = this.order[r];
    this.order[r] = t;

    Object temp = list[l];
    list[l] = list[r];
    list[r] = temp;
  }

  public void setAscending(boolean ascending)
  {
    this.ascending = ascending;
  }

  public boolean isAscending()
  {
    return this.ascending;
  }

  /**
   * Sets the column without re-sorting.
   */
  public void setSortingColumn(int sortingColumn)
  {
    this.sortingColumn = sortingColumn;
  }

  public int getSortingColumn()
  {
    return this.sortingColumn;
  }
}
