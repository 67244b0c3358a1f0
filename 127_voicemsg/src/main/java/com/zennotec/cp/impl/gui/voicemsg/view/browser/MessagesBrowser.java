/*
 * Shows voice messages as a two-level tree: an overview root, one node per addressee, and that
 * addressee's messages below it. The tree is built from VoiceMessageControl. The base Browser
 * calls back into this class for columns, cells and selection changes. Selecting a node drives
 * playback preparation, column width and which header buttons appear. Those buttons move an
 * addressee's list between browsing and an edit mode. In edit mode, messages are marked for
 * deletion, then deleted by Save or unmarked by Back. After a save, the tree is rebuilt from the
 * control and the overview is selected again.
 */
package com.zennotec.cp.impl.gui.voicemsg.view.browser;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.browser.Browser;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProvider;
import com.zennotec.cp.app.gui.additional.browser.BrowserSelectionListener;
import com.zennotec.cp.app.gui.additional.browser.BrowserUtilProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KCellPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRow;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.gui.QBrush;

import java.util.Arrays;
import java.util.Comparator;

public class MessagesBrowser extends Browser implements BrowserColumnProvider, BrowserSelectionListener, BrowserUtilProvider, DeleteMessageHandler
{
  private static final int LAST_COLUMN = GUIConstants.getLastCellColumn();
  /**
   * Orders message nodes by ascending index, which deleteMessages needs for its offset arithmetic.
   */
  private static final Comparator MESSAGE_NODES_COMPARATOR = new Comparator()
  {
    public int compare(Object first, Object second)
    {
      return ((MessageNode) first).getIndex() - ((MessageNode) second).getIndex();
    }
  };
  /**
   * Read once per instance from the system property, with 50 as the default; a non-numeric value
   * makes Integer.parseInt throw and the browser is not created.
   */
  private final int SLOTS_LIMIT = Integer.parseInt(System.getProperty("bje.cp.voice.slots", "50"));

  /**
   * Root of the tree, and the identity that browserItemSelected and getListColumns compare against
   * to detect the overview level.
   */
  TreeNodeImpl overviewNode;
  private VoiceMessageControl control;
  private ApplicationLocalizer localizer;
  private KPushButton newMessageButton;

  /**
   * Header buttons and their brushes are recreated by initHeaderButtons and nulled by
   * clearHeaderButtons on each selection, so they only exist while an addressee list is shown.
   */
  KPushButton editHeaderButton;
  private KPushButton saveHeaderButton;
  private KPushButton backHeaderButton;
  private QBrush buttonBackgroundBrush;
  private QBrush highlightedButtonBackgroundBrush;
  private TreeNode selectedNode;

  public MessagesBrowser(VoiceMessageControl control, ApplicationLocalizer localizer, KPushButton newMessageButton)
  {
    this.control = control;
    this.localizer = localizer;
    this.newMessageButton = newMessageButton;
    
    // The tree is built before anything is shown, so the Browser sees full data on the first
    // loadMessages call.
    checkSlotLimit();
    overviewNode = new TreeNodeImpl(localizer.getLocalizedProperty("TITLE.Overview"));
    addAddresants();
  }

  protected void release()
  {
    // Drops the header buttons and node references before the base release runs.
    clearHeaderButtons();
    
    overviewNode = null;
    newMessageButton = null;
    
    super.release();
  }
  
  public void loadMessages(boolean listRoot)
  {
    init(this, this, this, overviewNode, listRoot);
  }
  
  public void playMessage(int messageID, int addressantID)
  {
    // Both lookups return null when no match exists, and the result is passed on unchecked.
    AddressantNode addressantNode = findAddressantNode(addressantID);
    MessageNode messageNode = findMessageNode(addressantNode, messageID);
    
    control.readAddressantMessages(addressantID);
    // selectNode skips the selection callback when the message is already selected, so playback is
    // not prepared twice.
    selectNode(messageNode);
  }

  public void browserItemSelected(TreeNode item)
  {
    // Header buttons are discarded on every selection and rebuilt only in the addressee branch;
    // the other levels end up with none.
    selectedNode = item;
    clearHeaderButtons();
    
    if (item instanceof MessageNode)
    {
      MessageNode message = (MessageNode) item;
      // Playback is prepared before refresh and re-selection, so the redrawn row reflects the new
      // state, e.g. read instead of unread.
      control.preparePlayback(message.getIndex());
      refresh();
      selectItem(message);
    }
    else if (item instanceof AddressantNode && item.hasSubItems())
    {
      AddressantNode addressant = (AddressantNode) item;
      control.readAddressantMessages(addressant.getIndex());
      newMessageButton.setVisible(false);

      initHeaderButtons();
      browserList.setHeaderButtons(new KPushButton[]{editHeaderButton});
      // An addressee's list is one cell column wider than the overview, which makes room for the
      // header button; the overview branch restores the narrower width.
      changeWidth(GUIConstants.getCellWidth(LAST_COLUMN + 1));
    }
    else if (item == overviewNode)
    {
      newMessageButton.setVisible(true);
      // The limit is checked again on returning to the overview, since messages may have been
      // added or deleted meanwhile.
      checkSlotLimit();
      changeWidth(GUIConstants.getCellWidth(LAST_COLUMN));
      browserList.setSortedColumn(0 , 1);
    }
  }

  public void executeLongJob(InterruptableJob job, String jobName, String dialogText)
  {
    // Runs the job synchronously on the calling thread; the name and dialog text are not used.
    job.run();
  }

  public KListColumn[] getListColumns(TreeNode parent, TreeNode[] children)
  {
    boolean isOverview = parent == overviewNode;
    KListColumn[] columns = isOverview
        ? new KListColumn[]{new KListColumn(localizer.getLocalizedProperty("HEADER.ADDRESANT")),
          new KListColumn(localizer.getLocalizedProperty("HEADER.COUNT"))}
        : new KListColumn[]{new KListColumn(localizer.getLocalizedProperty("HEADER.MESSAGE")),
          new KListColumn(localizer.getLocalizedProperty("HEADER.DURATION"))};

    double totalWidth = this.getWidth();
    // The split is 70/30, and the truncating casts push any remainder into the first column. For
    // example, a width of 333 gives 99 to the second column and 234 to the first.
    int secondColumnWidth = (int) (totalWidth * .3);
    int firstColumnWidth = (int) (totalWidth - secondColumnWidth);
    ((KComponent)columns[0]).setWidth(firstColumnWidth);
    ((KComponent)columns[1]).setWidth(secondColumnWidth);
    
    // Sorting is delegated per column to the node's own compareColumns.
    columns[0].setSorter(getColumnSorter(0));
    columns[1].setSorter(getColumnSorter(1));

    return columns;
  }

  private Comparator getColumnSorter(final int column)
  {
    return new Comparator()
    {
      public int compare(Object first, Object second)
      {
        TreeNodeImpl firstNode = (TreeNodeImpl) first;
        TreeNodeImpl secondNode = (TreeNodeImpl) second;
        return firstNode.compareColumns(column, secondNode);
      }
    };
  }

  private void changeWidth(double newWidth)
  {
    this.setWidth(newWidth);
    browserList.setWidth(newWidth);
  }

  public KScrollableComponent getListCellComponent(TreeNode item, int column)
  {
    return ((TreeNodeImpl) item).getListCellComponent(column);
  }
  
  public void checkSlotLimit()
  {
    // The button is enabled only while the count stays below the limit; with the default of 50, a
    // count of 49 enables it and 50 disables it.
    newMessageButton.setEnabled(control.getTotalMsgCount(0) < SLOTS_LIMIT);
  }
  
  private void initHeaderButtons()
  {
    editHeaderButton = new KPushButton((String) null, false);
    editHeaderButton.setIcon(KSkinManager.getImage("08", "006"));
    addEditButtonListener();
    
    saveHeaderButton = new KPushButton((String) null, false);
    saveHeaderButton.setIcon(KSkinManager.getImage("08", "002"));
    addSaveButtonListener();
    
    backHeaderButton = new KPushButton((String) null, false);
    backHeaderButton.setIcon(KSkinManager.getImage("08", "005"));
    addBackButtonListener();

    // The highlight brushes are copied from column 0 so the header buttons match the list header;
    // setButtonHighlighted relies on this having run.
    KListColumn column = browserList.getColumn(0);
    buttonBackgroundBrush = column.getBackgroundBrush();
    highlightedButtonBackgroundBrush = column.getPressedBackgroundBrush();
  }
  
  private void clearHeaderButtons()
  {
    editHeaderButton = null;
    saveHeaderButton = null;
    backHeaderButton = null;
    buttonBackgroundBrush = null;
    highlightedButtonBackgroundBrush = null;
  }

  private void setButtonHighlighted(KPushButton button, boolean isHighlighted)
  {
    button.setBackgroundBrush(isHighlighted ? highlightedButtonBackgroundBrush : buttonBackgroundBrush);
  }

  private void addAddresants()
  {
    overviewNode.removeChildren();
    String[] names = control.getAddresantNames();
    if (names == null)
    {
      return;
    }
    for (int i = 0; i < names.length; i++)
    {
      // An addressee's index is its position in the names array, and that index is what is later
      // passed back to the control.
      AddressantNode addresant = new AddressantNode(control, i, names[i]);
      addMesssages(addresant);
      overviewNode.addChild(addresant);
    }
    // Sorting uses the nodes' natural ordering, so the list order can differ from the index order.
    overviewNode.sortChildren();
  }

  private void addMesssages(AddressantNode addresant)
  {
    addresant.removeChildren();
    VoiceMessage[] messages = control.getAddressantMessages(addresant.getIndex());

    if (messages == null)
    {
      return;
    }
    for (int i = 0; i < messages.length; i++)
    {
      // Null slots are skipped but i still advances, so node indices stay aligned with the
      // control's slots. For example, [a, null, b] yields nodes with indices 0 and 2.
      if (messages[i] != null)
      {
        VoiceMessage message = messages[i];
        MessageNode node = new MessageNode(i, message, this);
        addresant.addChild(node);
      }
    }
  }

  public void reload()
  {
    addAddresants();
    refresh();
  }
  
  private void addSaveButtonListener()
  {
    saveHeaderButton.addKActionListener(new KActionAdapter()
    {
      public void releasedLong(KAction action)
      {
        releasedShort(action);
      }

      public void releasedShort(KAction action)
      {
        deleteMessages();
        // The tree is rebuilt from the control rather than patched, so indices shifted by the
        // deletions are picked up.
        reload();
        selectItem(overviewNode);
        browserItemSelected(overviewNode);
      }
    });
  }

  final void deleteMessages()
  {
    AddressantNode addressant = getSelectedAddressant();
    TreeNode[] messages = addressant.getChildrenMarkedForDelete();
    Arrays.sort(messages, MESSAGE_NODES_COMPARATOR);
    // each deletion shifts the remaining message indices down by one
    int deleted = 0;
    for (int i = 0; i < messages.length; i++)
    {
      MessageNode message = (MessageNode) messages[i];
      control.deleteMessage(message.getIndex() - deleted);
      deleted++;
    }
  }
  
  private void addBackButtonListener()
  {
    backHeaderButton.addKActionListener(new KActionAdapter()
    {
      public void releasedLong(KAction action)
      {
        releasedShort(action);
      }

      public void releasedShort(KAction action)
      {
        resetMarkedMessages();
        refresh();
        browserList.setHeaderButtons(new KPushButton[]{editHeaderButton});
        // Leaves edit mode by turning off the per-row duration editing that enableEdit turned on.
        setEditEnabled(false);
      }
    });
  }
  
  private void addEditButtonListener()
  {
    editHeaderButton.addKActionListener(new KActionAdapter()
    {
      public void releasedLong(KAction action)
      {
        releasedShort(action);
      }

      public void releasedShort(KAction action)
      {
        enableEdit();
      }
    });
  }
  
  final void setEditEnabled(boolean enabled)
  {
    KListRow[] rows = browserList.getSortedRows();
    for (int i = 0; i < rows.length; i++)
    {
      // Each row is assumed to be a cell panel whose second child, column 1, is a DurationPanel.
      DurationPanel duration = (DurationPanel) ((KCellPanel) rows[i]).getChild(1);
      duration.setEditingEnable(enabled);
    }
  }
  
  private void selectNode(TreeNode node)
  {
    if (selectedNode != node)
    {
      selectItem(node);
      browserItemSelected(node);
    }
  }

  private MessageNode findMessageNode(AddressantNode addressantNode, int messageID)
  {
    TreeNode[] nodes = addressantNode.getSubItems();
    for (int i = 0; i < nodes.length; i++)
    {
      MessageNode node = (MessageNode) nodes[i];
      if (node.getIndex() == messageID)
      {
        return node;
      }
    }
    return null;
  }

  private AddressantNode findAddressantNode(int addressantID)
  {
    TreeNode[] nodes = overviewNode.getSubItems();
    for (int i = 0; i < nodes.length; i++)
    {
      AddressantNode node = (AddressantNode) nodes[i];
      if (node.getIndex() == addressantID)
      {
        return node;
      }
    }
    return null;
  }

  public void deleteMessage(int messageIndex)
  {
    AddressantNode addressant = getSelectedAddressant();
    MessageNode message = findMessageNode(addressant, messageIndex);
    // The message is only marked here; nothing is removed from the control until Save runs
    // deleteMessages.
    message.markForDelete();
    refresh();
    
    // enableEdit disables Save, so Save is re-enabled and highlighted afterwards to signal a
    // pending deletion; swapping these steps would leave Save disabled.
    enableEdit();
    setButtonHighlighted(backHeaderButton, false);
    saveHeaderButton.setEnabled(true);
    setButtonHighlighted(saveHeaderButton, true);
  }
  
  final void resetMarkedMessages()
  {
    AddressantNode addressant = getSelectedAddressant();
    addressant.resetMarkedMessages();
  }
  
  private AddressantNode getSelectedAddressant()
  {
    if (selectedNode instanceof AddressantNode)
    {
      return (AddressantNode) selectedNode;
    }
    // When a message is selected, its parent is the addressee; any other selection yields null.
    TreeNode parent = selectedNode.getParent();
    
    return parent instanceof AddressantNode ? (AddressantNode) parent : null;
  }
  
  final void enableEdit()
  {
    // The buttons are recreated so that Back and Save exist with fresh listeners before they are
    // installed in the header.
    initHeaderButtons();
    browserList.setHeaderButtons(new KPushButton[]{backHeaderButton, saveHeaderButton});
    saveHeaderButton.setEnabled(false);
    setButtonHighlighted(backHeaderButton, true);
    setEditEnabled(true);
  }
  
}
