/*
 * Panel for walking a TreeNode hierarchy: a BreadCrumb across the top shows the folder path, and a
 * KList below it shows the children of the current folder. Every navigation goes through
 * showFiles, which wraps the request in a ShowFilesThread job and runs it through the
 * BrowserUtilProvider or Activator. On that worker thread the job lists the children, rebuilds the
 * KList on the Qt thread with invokeAndWait, notifies the BrowserSelectionListener and then runs
 * an optional follow-up action. init must supply the column provider and the root before any
 * listing, because columns and cells come from that provider.
 */
package com.zennotec.cp.app.gui.additional.browser;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KListRow;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QCoreApplication;

import java.util.LinkedList;
import java.util.List;

public class Browser extends KControlPanel implements KListActionListener
{
  /**
   * Result codes of listFiles, each a single bit; showFilesSync continues only on
   * LISTING_SUCCESSFULL.
   */
  protected static final int LISTING_SUCCESSFULL = 0x01;
  protected static final int LISTING_INTERRUPTED = 0x02;
  protected static final int LISTING_EXCEPTION = 0x04;
  
  private final int FUNCTION_LINE_HEIGHT = 1;

  protected BreadCrumb breadCrumb;
  protected KListRenderer browserRenderer;
  public KList browserList = null;

  protected BrowserColumnProvider browserColumnProvider;
  protected BrowserSelectionListener browserSelectionListener;
  protected BrowserUtilProvider browserUtilProvider;

  protected TreeNode root;
  /**
   * Folder whose children the current KList shows; it is set on the Qt thread in initList.
   */
  protected TreeNode currentItem;
  protected boolean isListing;
  protected boolean stopListing;

  public Browser()
  {
    super ( "File browser widget", true );
    setFunctionLineColor ( KSkinManager.getColor ( "Flyout", "Separator 2" ) );
    setFunctionLineHeight ( FUNCTION_LINE_HEIGHT );

    browserRenderer = new BrowserRenderer();
    breadCrumb = new BreadCrumb();
    breadCrumb.setLocation ( 0, 1 );
    // Clicking a crumb lists the node carried as the event source and notifies listeners; by then
    // the breadcrumb has already trimmed itself.
    breadCrumb.setKChangeListener ( new KChangeListener()
    {
      public void stateChanged ( KChangeEvent event )
      {
        showFiles ( ( TreeNode ) event.getSource() );
      }
    }
    );
    add ( breadCrumb );
  }

  public void setBounds ( double x, double y, double width, double height )
  {
    super.setBounds ( x, y, width, height );
    // Only the breadcrumb follows width changes here; the KList takes its bounds from the panel
    // size when createList builds it.
    breadCrumb.setWidth ( width );
  }

  public void init ( BrowserColumnProvider browserColumnProvider,
                     BrowserSelectionListener browserSelectionListener,
                     BrowserUtilProvider utilProvider,
                     TreeNode root )
  {
    init ( browserColumnProvider, browserSelectionListener, utilProvider, root, true );
  }

  /**
   * With listRoot false, nothing is listed and no root crumb is added until initBrowser or
   * showFiles runs.
   */
  public void init ( BrowserColumnProvider browserColumnProvider,
                     BrowserSelectionListener browserSelectionListener,
                     BrowserUtilProvider utilProvider,
                     TreeNode root, boolean listRoot )
  {
    this.browserColumnProvider = browserColumnProvider;
    this.browserSelectionListener = browserSelectionListener;
    this.browserUtilProvider = utilProvider;
    this.root = root;

    if ( listRoot )
    {
      initBrowser();
    }
  }

  protected void release()
  {
    browserColumnProvider = null;
    browserSelectionListener = null;
    browserUtilProvider = null;

    browserRenderer = null;
    browserList = null;
    super.release();
  }

  /**
   * Lists currentItem again with forceRefresh set. A listing must already have happened, since
   * building the job reads the node's name immediately.
   */
  public void refresh()
  {
    showFiles ( currentItem, null, true );
  }

  public void setItemEnabled ( final TreeNode item, final boolean enabled )
  {
    // Deferred to the Qt thread; if there is no list, or the list has no row for item, the call
    // does nothing.
    QCoreApplication.invokeLater ( new QTRunnable()
    {
      public void safeRun()
      {
        if ( browserList != null )
        {
          KListRow listRow = browserList.getListRow ( item );
          if ( listRow != null )
          {
            listRow.setEnabled ( enabled );
          }
        }
      }
    }
    );
  }

  /**
   * When item is a direct child of the folder already listed, only its row is selected, and this
   * holds even when item is a folder. Otherwise the folder path down to item is listed without
   * notifying the selection listener. The breadcrumb is then rebuilt and, for a leaf, its row is
   * selected.
   */
  public void selectItem ( final TreeNode item )
  {
    if ( item != null && currentItem != null )
    {
      TreeNode parent = item.getParent();
      if ( parent == currentItem )
      {
        QCoreApplication.invokeLater ( new QTRunnable()
        {
          public void safeRun()
          {
            browserList.setSelectedRow ( item );
          }
        }
        );
        return;
      }
    }

    // Null when item is null or lies outside root, and then nothing changes.
    final TreeNode[] path = getPath ( item );
    if ( path == null )
    {
      return;
    }
    // The last folder in the path: the item itself when it has sub-items, otherwise its closest
    // folder ancestor.
    TreeNode parentNode = path[path.length - 1];
    final TreeNode selectedNode = ( !item.hasSubItems() )?item:null;

    showFiles ( parentNode, new QTRunnable()
    {
      public void safeRun()
      {
        breadCrumb.setPath ( path );
        if ( selectedNode != null ) // only set selection for non-folder elements
        {
          browserList.setSelectedRow ( selectedNode );
        }
      }
    }, false, false );
  }

  /**
   * Walks parents upward, inserting only nodes with sub-items at the front, then puts root first.
   * A file x in folder F under root R gives [R, F], and folder F itself also gives [R, F].
   * Reaching a null parent before root means the node is outside this tree, which yields null.
   */
  private TreeNode[] getPath ( TreeNode node )
  {
    List path = new LinkedList();
    TreeNode current = node;
    while ( current != root )
    {
      if ( current == null )
      {
        return null;
      }
      if ( current.hasSubItems() ) // only add folders, elements are only selectable using browser list
      {
        path.add ( 0, current );
      }
      current = current.getParent();
    }
    path.add ( 0, root );
    TreeNode[] result = new TreeNode[path.size()];
    result = ( TreeNode[] ) path.toArray ( result );
    return result;

  }

  /**
   * Lists root and, once the list exists, adds root as the first crumb; the selection listener is
   * notified with root.
   */
  protected void initBrowser()
  {
    showFiles ( root, new QTRunnable()
    {
      public void safeRun()
      {
        breadCrumb.appendPathElement ( root );
      }
    }
    );
  }

  /**
   * The overloads fill in defaults: no follow-up action, forceRefresh false and listeners
   * notified.
   */
  protected void showFiles ( TreeNode root )
  {
    showFiles ( root, null );
  }

  protected void showFiles ( TreeNode root, Runnable doAfterShow )
  {
    showFiles ( root, doAfterShow, false );
  }

  protected void showFiles ( TreeNode root, Runnable doAfterShow, boolean forceRefresh )
  {
    showFiles ( root, doAfterShow, forceRefresh, true );
  }

  protected void showFiles ( TreeNode root, Runnable doAfterShow, boolean forceRefresh, boolean notifyListeners )
  {
    InterruptableJob showFilesJob = getShowFilesJob ( root, doAfterShow, forceRefresh, notifyListeners );
    // When a BrowserUtilProvider is set, it runs the job with an operation name and the message
    // describing the listing; otherwise Activator.exec runs it.
    if ( browserUtilProvider != null )
    {
      browserUtilProvider.executeLongJob ( showFilesJob, "Show files", "Listing files ..." );
    }
    else
    {
      Activator.exec ( showFilesJob, "Show files" );
    }
  }

  /**
   * Subclasses can supply a different job; the node's name labels the worker thread.
   */
  protected InterruptableJob getShowFilesJob ( TreeNode root, Runnable doAfterShow, boolean forceRefresh, boolean notifyListeners )
  {
    return new ShowFilesThread ( root, root.getName(), doAfterShow, forceRefresh, notifyListeners );
  }

  /**
   * Runs on the worker thread; a null child array counts as LISTING_EXCEPTION and leaves the old
   * list in place.
   */
  protected int listFiles ( final TreeNode rootDirectory )
  {
    TreeNode[] items = getChildren ( rootDirectory );
    if ( items == null )
    {
      return LISTING_EXCEPTION;
    }
    initList ( rootDirectory, items );
    return LISTING_SUCCESSFULL;
  }

  protected void initList ( final TreeNode current, final TreeNode[] items )
  {
    // invokeAndWait blocks the worker until the Qt thread has swapped in the new list, so the
    // follow-up action in showFilesSync sees the new list and currentItem.
    QCoreApplication.invokeAndWait ( new QTRunnable()
    {
      public void safeRun()
      {
        if ( browserList != null )
        {
          // On every listing, the old list is detached from this listener and destroyed before the
          // new one is built.
          browserList.removeKListActionListener ( Browser.this );
          browserList.destroy();
        }

        browserList = createList ( getColumns ( current, items ) );

        browserList.addElements ( items );

        setCurrentItem ( current );

        add ( browserList );
      }
    }
    );
  }

  public KList createList ( KListColumn[] columns )
  {
    KList browserList = new KList ( columns, browserRenderer, true );
    // The list fills the panel below the breadcrumb, starting at y = 1 + breadcrumb height and
    // taking the remaining height.
    browserList.setBounds ( 0, 1 + breadCrumb.getHeight(), this.getWidth(), this.getHeight() - ( 1 + breadCrumb.getHeight() ) );
    browserList.addKListActionListener ( this );
    return browserList;
  }

  public void setCurrentItem ( TreeNode current )
  {
    currentItem = current;
  }

  /**
   * Hook for subclasses; returning null makes listFiles report LISTING_EXCEPTION.
   */
  protected TreeNode[] getChildren ( TreeNode root )
  {
    return root.getSubItems();
  }

  public KListColumn[] getColumns ( TreeNode parent, TreeNode[] children )
  {
    return browserColumnProvider.getListColumns ( parent, children );
  }

  protected void notifySelectionListener ( TreeNode selectedItem )
  {
    if ( browserSelectionListener != null )
    {
      browserSelectionListener.browserItemSelected ( selectedItem );
    }
  }

  /**
   * Called by BrowserRenderer for each cell component it obtains from the column provider.
   */
  protected void listComponentCreated ( Object element, int column, KScrollableComponent component )
  {
    // empty default implementation
  }

  /**
   * Runs entirely on the calling worker thread: it lists, then notifies with the listed folder,
   * then runs the follow-up. A QTRunnable follow-up runs on the Qt thread and is waited for, while
   * any other Runnable is handed to Activator.exec. If listing fails, neither the listener nor the
   * follow-up runs.
   */
  protected void showFilesSync ( TreeNode parent, Runnable run, boolean forceRefresh, boolean notifyListener )
  {
    int result = listFiles ( parent );
    if ( result == LISTING_SUCCESSFULL )
    {
      if ( notifyListener )
      {
        notifySelectionListener ( parent );
      }

      if ( run != null )
      {
        if ( run instanceof QTRunnable )
        {
          QCoreApplication.invokeAndWait ( run );
        }
        else
        {
          Activator.exec ( run, "Do after list" );
        }
      }
    }
  }

  public void selectionChanged ( KList source, int row, int column, Object element, boolean isselected )
  {
    // nothing to do
  }

  /**
   * Highlighting a row navigates. A folder row lists that folder and, once listed, appends it as a
   * crumb; a leaf row only reports itself to the selection listener.
   */
  public void highlightChanged ( KList source, int row, Object element )
  {
    final TreeNode item = ( TreeNode ) element;
    if ( item.hasSubItems() )
    {
      showFiles ( item, new QTRunnable()
      {
        public void safeRun()
        {
          breadCrumb.appendPathElement ( item );
        }
      }
      );
    }
    else
    {
      notifySelectionListener ( item );
    }
  }

  /**
   * Cells come from the column provider, with the listComponentCreated hook run on each; shadow,
   * rounded edges and size3 are turned off.
   */
  private class BrowserRenderer extends KListRenderer
  {
    public KScrollableComponent getCellComponent ( KList list, Object element, int column )
    {
      KScrollableComponent component = browserColumnProvider.getListCellComponent ( ( TreeNode ) element, column );
      listComponentCreated ( element, column, component );
      return component;
    }

    public boolean hasShadowEffect()
    {
      return false;
    }

    public boolean hasRoundedEdges()
    {
      return false;
    }

    public boolean hasSize3()
    {
      return false;
    }

    public int getInsetBetweenColumns()
    {
      return COLUMN_INSETS.left;
    }
  }

  protected class ShowFilesThread implements InterruptableJob
  {
    Runnable run;
    TreeNode parent;
    String name;
    boolean forceRefresh;
    boolean notifyListener;

    public ShowFilesThread ( TreeNode parent, String name, Runnable run )
    {
      this ( parent, name, run, false );
    }

    public ShowFilesThread ( TreeNode parent, String name, Runnable run, boolean forceRefresh )
    {
      this ( parent, name, run, forceRefresh, true );
    }

    public ShowFilesThread ( TreeNode parent, String name, Runnable run, boolean forceRefresh, boolean notifyListener )
    {
      this.run = run;
      this.parent = parent;
      this.name = name;
      this.forceRefresh = forceRefresh;
      this.notifyListener = notifyListener;
    }

    public void run()
    {
      Thread th = Thread.currentThread();
      String oldName = th.getName();
      // While the job runs, the thread name carries the listed node's name; it is reset
      // afterwards.
      th.setName ( oldName + " FileListing->" + name );
      try
      {
        showFilesSync ( parent, run, forceRefresh, notifyListener );
      }
      catch ( Exception e )
      {
        Logger.error ( "exception while listing", e );
      }
      th.setName ( oldName );
    }

    /**
     * Interrupting only sets the browser's stopListing flag.
     */
    public void interrupt()
    {
      Browser.this.stopListing = true;
    }
  }
}
