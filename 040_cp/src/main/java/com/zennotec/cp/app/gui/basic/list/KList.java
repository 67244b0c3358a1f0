/*
 * A list component that picks its cell renderer from the owning KSelectionList's list type and
 * hands its column queries to that renderer. While its own selection listening is switched on
 * through setListener, any selection change that alters the row or column is forwarded to the
 * owner's highlightChanged as a list position. initList fixes the row height at 49, and later
 * height changes reach the base class only through setCellHeight, and only for a few list types.
 * Clicks are converted to list coordinates and offered to the renderer, which decides whether the
 * click is cancelled.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.Clickable;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.list.PList;

public class KList
  extends PList
  implements ListConstants, Clickable
{
  /**
   * Type value 0 selects SimpleListRenderer in setCellRenderer and is one of the types
   * setCellHeight honours.
   */
  private static final int LIST_TYPE_SIMPLE_LIST = 0;
  /**
   * Same height that initList passes to the base class as the fixed cell height.
   */
  public static final int ROW_HEIGHT = 49;
  /**
   * Owner that receives highlight changes; it is null when the list is built with the no-argument
   * constructor.
   */
  private KSelectionList selectionList;
  private int listType = LIST_TYPE_SIMPLE_LIST;
  private boolean isBidirectional;
  /**
   * Row and column last forwarded to the owner; valueChanged compares against them to drop
   * repeats.
   */
  private int selectedRow;
  private int selectedColumn;

  /**
   * The list type is copied from the owner before setCellRenderer runs, because the renderer is
   * chosen by that type.
   */
  protected KList(KSelectionList list)
  {
    this.selectionList = list;
    this.listType = list.getListType();
    setSelectionMode(0);
    setCellRenderer();
  }

  protected KList()
  {
    this.selectionList = null;
  }

  /**
   * The base fixed height is set through super, because this class's own setFixedCellHeight
   * ignores its argument; six rows are requested as visible.
   */
  protected void initList()
  {
    this.isBidirectional = false;
    super.setFixedCellHeight(49);
    this.visibleRowCount = 6;
    this.cellRenderer = null;
    super.initList();
    setOpaque(false);
  }

  /**
   * Several types share a renderer, for example 25 and 26 both get AlarmCURenderer; a type not
   * listed here leaves cellRenderer as it was.
   */
  public void setCellRenderer()
  {
    switch (this.listType)
    {
    case 0 :
      this.cellRenderer = new SimpleListRenderer(this);
      break;
    case 6 :
      this.cellRenderer = new FeedReaderLevel1Renderer(this);
      break;
    case 7 :
    case 54 :
      this.cellRenderer = new FeedReaderLevel2Renderer();
      break;
    case 30 :
    case 51 :
    case 56 :
      this.cellRenderer = new SceneCategoryRenderer();
      break;
    case 31 :
      this.cellRenderer = new SceneListRenderer(this);
      break;
    case 33 :
      this.cellRenderer = new SceneSettingsRenderer();
      break;
    case 34 :
      this.cellRenderer = new SceneInsertFunctionRenderer(this);
      break;
    case 38 :
      this.cellRenderer = new AlarmClockRenderer(this);
      break;
    case 39 :
      this.cellRenderer = new WTimerProgramsRenderer(this);
      break;
    case 40 :
      this.cellRenderer = new WTimerTriggerTimeRenderer(this);
      break;
    case 41 :
      this.cellRenderer = new WTimerValiditiesRenderer(this);
      break;
    case 42 :
      this.cellRenderer = new EmailRenderer();
      break;
    case 43 :
      this.cellRenderer = new MessageListRenderer(this);
      break;
    case 44 :
      this.cellRenderer = new FileBrowserRenderer();
      break;
    case 45 :
      this.cellRenderer = new AddresantRenderer();
      break;
    case 46 :
      this.cellRenderer = new SelectedAddresantsRenderer(this);
      break;
    case 47 :
      this.cellRenderer = new MemoOverviewRenderer(this);
      break;
    case 48 :
      this.cellRenderer = new IRFunctionRenderer();
      break;
    case 18 :
      this.cellRenderer = new CameraThumbnailListRenderer(this);
      break;
    case 20 :
    case 49 :
      this.cellRenderer = new CameraBabyMinderRenderer(this);
      break;
    case 21 :
      this.cellRenderer = new ShortTimerRenderer(this);
      break;
    case 22 :
      this.cellRenderer = new FaultAlarmOverviewRenderer();
      break;
    case 23 :
      this.cellRenderer = new FaultAlarmSettingsRenderer(this);
      break;
    case 25 :
    case 26 :
      this.cellRenderer = new AlarmCURenderer(this);
      break;
    case 50 :
      this.cellRenderer = new IntercomGroupsRenderer();
      break;
    case 55 :
      this.cellRenderer = new IntercomGroupsRenderer(true);
      break;
    case 52 :
      this.cellRenderer = new PhoneHistoryRenderer();
      break;
    case 53 :
      this.cellRenderer = new LogicSettingsRenderer(this);
      break;
    case 57 :
      this.cellRenderer = new MieleSettingsOverviewRenderer();
      break;
    case 58 :
      this.cellRenderer = new MieleSettingsLinkRenderer();
      break;
    case 60 :
      this.cellRenderer = new WebFavouritesRenderer(this);
      break;
    case 61 :
      this.cellRenderer = new DESHistoryRenderer();
      break;
    case 59 :
    case 100 :
      this.cellRenderer = new OneColumnListRenderer();
    };
  }

  /**
   * Focus is reported only when the model holds at least one row and the base list has focus.
   */
  public boolean hasFocus()
  {
    return (this.dataModel.size() > 0) && (super.hasFocus());
  }

  /**
   * Empty, so outside callers cannot change the row height; initList and setCellHeight reach the
   * base implementation through super.
   */
  public void setFixedCellHeight(int i)
  {
  }

  /**
   * A new height is applied only for list types 0, 18, 43 and 47; for every other type the call
   * does nothing.
   */
  protected void setCellHeight(int i)
  {
    switch (this.listType)
    {
    case 0 :
    case 18 :
    case 43 :
    case 47 :
      super.setFixedCellHeight(i);
      break;
    }
  }

  /**
   * Empty body, so calls on a KList do nothing.
   */
  protected void recalculateFixedHeight()
  {
  }

  /**
   * Column layout questions are answered by the renderer, which must be a BaseRenderer or the cast
   * throws ClassCastException.
   */
  public int getColumnWidth(int column)
  {
    return ((BaseRenderer)this.cellRenderer).getColumnWidth(column);
  }

  public int getColumnMinWidth(int column)
  {
    return ((BaseRenderer)this.cellRenderer).getColumnMinWidth(column);
  }

  public void setColumnSize(int column, int x, int width)
  {
    ((BaseRenderer)this.cellRenderer).setColumnSize(column, x, width);
  }

  public void setBidirectional(boolean isBidirectional)
  {
    this.isBidirectional = isBidirectional;
  }

  public boolean isBidirectional()
  {
    return this.isBidirectional;
  }

  public boolean isSortable(int column)
  {
    return ((BaseRenderer)this.cellRenderer).isSortable(column);
  }

  public KSelectionList getSelectionList()
  {
    return this.selectionList;
  }

  /**
   * Turns this list's own selection listening on or off; the null checks make a repeated call with
   * the same state do nothing.
   */
  protected void setListener(boolean isActive)
  {
    if ((isActive) && (this.selectionListener == null))
    {
      // Snapshot of the current highlight, so the first event after activation is forwarded only
      // if the row or column really differs.
      this.selectedRow = getSelectedIndex();
      this.selectedColumn = getSelectedColumn(this.selectedRow);
      this.selectionListener = this;
      this.selectionModel.addListSelectionListener(this.selectionListener);
    }

    if ((!isActive) && (this.selectionListener != null))
    {
      this.selectionModel.removeListSelectionListener(this.selectionListener);
      this.selectionListener = null;
      // Sentinel values; they are replaced by a fresh snapshot when listening is switched on
      // again.
      this.selectedRow = -2;
      this.selectedColumn = -1;
    }
  }

  public void valueChanged(ListSelectionEvent event)
  {
    int rowNumber = getSelectedIndex();
    int columnNumber = getSelectedColumn(rowNumber);

    // Events that leave both row and column unchanged are dropped, so the owner is not told twice
    // about the same highlight.
    if ((rowNumber == this.selectedRow) && (columnNumber == this.selectedColumn))
    {
      return;
    }

    if (!isNormalEvent(event))
    {
      return;
    }

    this.selectedColumn = columnNumber;
    this.selectedRow = getSelectedIndex();

    // Passes the list position; KSelectionList.highlightChanged maps it to the insertion-order row
    // before calling its listener.
    this.selectionList.highlightChanged(this.selectedRow);
  }

  /**
   * For list type 18 only events whose source is the cell renderer count; for every other type all
   * events count.
   */
  private boolean isNormalEvent(ListSelectionEvent event)
  {
    switch (this.selectionList.getListType())
    {
    case 18 :
      return event.getSource() == this.cellRenderer;
    }

    return true;
  }

  public int getSelectedColumn()
  {
    return getSelectedColumn(getSelectedIndex());
  }

  private int getSelectedColumn(int row)
  {
    return ((BaseRenderer)this.cellRenderer).getSelectedColumn(row);
  }

  public int getWordwrappedColumn()
  {
    return ((BaseRenderer)this.cellRenderer).getWordwrappedColumn();
  }

  public boolean isFirstColumnWithIcons()
  {
    return ((BaseRenderer)this.cellRenderer).isFirstColumnWithIcons();
  }

  public boolean isLastColumnWithIcons()
  {
    return ((BaseRenderer)this.cellRenderer).isLastColumnWithIcons();
  }

  /**
   * Returns true when the renderer wants the click cancelled; with no renderer the click is never
   * cancelled.
   */
  public boolean playTickAt(int x, int y)
  {
    Point location = Point.getPoint(x, y);

    // convert X and Y to list coordinates
    PGUIUtilities.convertPointFromScreen(location, this);

    boolean cancelClick = false;
    BaseRenderer renderer = (BaseRenderer)this.cellRenderer;

    if (renderer != null)
    {
      cancelClick = renderer.playTickAt(this, location);
    }

    // location is recycled right after the renderer call, so the renderer must not keep a
    // reference to it.
    Point.recycle(location);

    return cancelClick;
  }
}
