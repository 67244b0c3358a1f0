/*
 * Horizontal scrollable row of toggle buttons that shows the folder path from a root to the
 * current folder. Each TreeNode gets one button, with a PathSeparator between neighbours. The
 * pathElements list and the child components are kept in step: button k is child 2k, and separator
 * k is child 2k-1. appendPathElement grows both, setPath rebuilds both, and removeFrom or a click
 * on a button truncates both. A click reports the clicked node to the KChangeListener, which
 * Browser uses to list that folder.
 */
package com.zennotec.cp.app.gui.additional.browser;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;

import java.util.LinkedList;
import java.util.List;

public class BreadCrumb extends KScrollPanel implements KActionListener
{
  private final QSizeF HEADER_SIZE = KUtils.is9Inch() ? new QSizeF(591.0,29.0) : new QSizeF(1006.0,44.0);

  private final QColor FOREGROUND_ACTIVE = KSkinManager.getColor ( "SelectionList","Breadcrumb Foreground Active" );
  private final QColor FOREGROUND_DEFAULT = KSkinManager.getColor ( "SelectionList","Breadcrumb Foreground Default" );
  private final QFont FONT = KSkinManager.getFont ( "SelectionList","Breadcrumb Font" );

  private final KInsets BUTTON_TEXT_INSETS = KUtils.is9Inch()?new KInsets ( 0, 12, 10, 12 ):new KInsets ( 0, 15, 16, 15 );

  /**
   * Nodes of the displayed path, root first; index k belongs to the button at child 2k.
   */
  private List pathElements = new LinkedList();
  /**
   * The last appended or last clicked button; appendPathElement untoggles it before a new button
   * takes its place, so only one button shows as active.
   */
  private KToggleButton selected;

  private KChangeListener changeListener;

  public BreadCrumb()
  {
    super ( 1, false );
    setHeight ( HEADER_SIZE.height() );
    setBackground ( KSkinManager.getLinearGradient ( "SelectionList", "Breadcrumb Background", 0, 0, 0, ( int ) HEADER_SIZE.height() ) );
  }

  public void setKChangeListener ( KChangeListener changeListener )
  {
    this.changeListener = changeListener;
  }

  public void appendPathElement ( final TreeNode pathElement )
  {
    synchronized ( pathElements )
    {
      pathElements.add ( pathElement );
    }
    KToggleButton current = new KToggleButton ( pathElement.getName() );
    current.setSize ( 10, HEADER_SIZE.height() );
    current.setInsets ( BUTTON_TEXT_INSETS );
    current.setFont ( FONT );
    current.setFitToTextSize ( true );

    current.addKActionListener ( this );
    current.setPressedForeground ( FOREGROUND_ACTIVE );
    current.setForeground ( FOREGROUND_DEFAULT );
    current.setToggled ( true );
    current.setVerticalAlignment ( KComponent.ALIGNMENT_BOTTOM );
    current.setManualMode ( true );
    if ( selected != null )
    {
      selected.setToggled ( false );
    }
    selected = current;

    // The separator goes before every button except the first, so for path [A,B,C] the children
    // are A, sep, B, sep, C.
    if ( pathElements.size() > 1 )
    {
      add ( new PathSeparator() );
    }
    add ( current );
    scrollToChild ( getChildrenCount() - 1 );
  }

  public void setPath ( TreeNode[] path )
  {
    // Both lists are emptied before re-appending, so the last node of path ends up as the toggled
    // button; an empty array leaves the bar empty.
    pathElements.clear();
    removeAll();

    for ( int i = 0; i < path.length; i++ )
    {
      appendPathElement ( path[i] );
    }
  }

  public TreeNode[] getCurrentPath()
  {
    TreeNode[] result = new TreeNode[pathElements.size()];
    pathElements.toArray ( result );
    return result;
  }

  /**
   * Needs at least one element, because on an empty path LinkedList.get(-1) throws
   * IndexOutOfBoundsException.
   */
  public TreeNode getLastElement()
  {
    return ( TreeNode ) pathElements.get ( pathElements.size() - 1 );
  }

  /**
   * An out-of-range index gives null instead of an exception.
   */
  public TreeNode getElementAt ( int index )
  {
    if ( index >= 0 && index < pathElements.size() )
    {
      return ( TreeNode ) pathElements.get ( index );
    }
    return null;
  }

  public int indexOf ( TreeNode file )
  {
    return pathElements.indexOf ( file );
  }

  public void removeFrom ( TreeNode item, boolean including )
  {
    // With including set, the item itself is dropped; otherwise it stays and only its successors
    // go. For path [A,B,C] and item B, including gives index 1 and keeps [A], while excluding
    // gives 2 and keeps [A,B].
    int index = indexOf ( item ) + ( including ? 0 : 1 );
    while ( pathElements.size() > index )
    {
      pathElements.remove ( index );
    }
    // The path now keeps index elements, whose buttons and separators end at child 2*(index-1);
    // keeping [A,B] means keeping children 0 to 2. When the path is empty, the value -1 makes the
    // loop below remove every child.
    index = Math.max ( ( index - 1 ) * 2, -1 ); // children contain 2 components for every item, activation element and separator between
    while ( getChildrenCount() > index + 1 )
    {
      remove ( index + 1 );
    }
    resize ( false );
    scrollToChild ( getChildrenCount() - 1 ); // scroll to last element
  }

  public void risingEdge ( KAction action )
  {
    // nothing to do
  }

  public void longPress ( KAction action )
  {
    // nothing to do
  }

  public void releasedLong ( KAction action )
  {
    releasedShort ( action );
  }

  /**
   * A click makes this button the active crumb and discards everything to its right. A button at
   * child index c stands for path element c/2: clicking the second crumb (c = 2) removes children
   * 3 onward, keeps two path elements and reports element 1 as the event source.
   */
  public void releasedShort ( final KAction action )
  {
    KToggleButton source = ( KToggleButton ) action.getSource();
    selected = source;
    source.setToggled ( true );
    int childIndex = source.getChildIndex();
    while ( getChildrenCount() > childIndex + 1 )
    {
      remove ( childIndex + 1 );
    }
    synchronized ( pathElements )
    {
      int index = ( childIndex / 2 ) + 1;
      while ( pathElements.size() > index )
      {
        pathElements.remove ( index );
      }
    }
    // Notified only after both lists are truncated; childIndex/2 is then the last valid index.
    if ( changeListener != null )
    {
      changeListener.stateChanged ( new KChangeEvent ( pathElements.get ( childIndex / 2), 0, 0, 0 ) );
    }
    resize ( false );
    scrollToChild ( getChildrenCount() - 1 ); // scroll to last element
  }

  protected void release()
  {
    // The listener is dropped before the superclass release runs.
    changeListener = null;
    super.release();
  }
}
