package com.zennotec.cp.impl.gui.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.browser.Browser;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProvider;
import com.zennotec.cp.app.gui.additional.browser.BrowserSelectionListener;
import com.zennotec.cp.app.gui.additional.browser.BrowserUtilProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

import java.util.Comparator;

import org.osgi.framework.BundleContext;

/**
 * The GUI for the settings manager.
 */
public class SettingsGUI extends KPanel implements
        BrowserColumnProvider,
        BrowserUtilProvider,
        BrowserSelectionListener
{
    /**
     * The maximum amount of time to wait within job execution before showing
     * the progress dialog.
     */
    private static final int LONG_JOB_MAX_DELAY = 100;
    
    /**
     * Title for the CATEGORIES entry.
     */
    private static final String CATEGORIES_TITLE =
            "TITLE.CATEGORIES";
    
    /**
     * Warning posted when saving a settings node fails.
     */
    private static final String SAVE_FAILED =
            "SystemSettings.Message.SAVE_FAILED";
    
    /**
     * Icon used on the save button
     */
    private QPixmap SAVE_ICON =
            KSkinManager.getImage("06",
                "114").getFrame(1);
    
    /**
     * Size of the settings tree.
     */
    private QSizeF TREE_SIZE =
            GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1,
                    GUIConstants.getLastCellColumn() - 1);
    
    /**
     * Size of the right-hand panel containing the settings controls.
     */
    private QSizeF PANELS_SIZE =
            GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, 2);
    
    /**
     * Amount of padding between the panels.
     */
    private final int PANELS_PADDING =
            KUtils.is9Inch() ? 8 : 10;
    
    /**
     * The size for the title tile.
     */
    private QSizeF TITLE_SIZE =
            GUIConstants.getPageTitleSize();
    
    /**
     * The height of the footer button.
     */
    private final int BUTTON_HEIGHT =
            (int) GUIConstants.getApplicationButtonSize().height();
    
    /**
     * The height of the footer panel containing the OK button.
     */
    private final int FOOTER_HEIGHT =
            BUTTON_HEIGHT + 2;
    
    /**
     * The bounds for the settings panel not containing the footer.
     */
    private QRectF SETTINGS_PANEL_BOUNDS =
            new QRectF(0, 1,
                    PANELS_SIZE.width(),
                    PANELS_SIZE.height() - 1);
    
    /**
     * The bounds for the settings panel containing the footer.
     */
    private QRectF SETTINGS_PANEL_WITH_BUTTON_BOUNDS =
            new QRectF(0, 1,
                    PANELS_SIZE.width(),
                    PANELS_SIZE.height() - FOOTER_HEIGHT - 1);
    
    /**
     * The application context.
     */
    ApplicationContext applicationContext;
    
    /**
     * The bundle context, through which a failed save is posted.
     */
    private final BundleContext bc;
    
    /**
     * The settings root.
     */
    private SettingsNode root;
    
    /**
     * Tree of categories on the left. It is created empty in the constructor and only filled once
     * initTree passes this object as its column, util and selection provider.
     */
    private Browser treeBrowser;
    
    /**
     * Panel containing the currently selected settings panel.
     */
    KControlPanel settingsPanel;
    
    /**
     * Node with children expanded in the tree.
     */
    private SettingsNode selectedParent;
    
    /**
     * Node selected in the tree.
     */
    private SettingsNode selectedNode;
    
    /**
     * Footer panels containing the OK button. May be null if there are no
     * OK buttons.
     */
    private KControlPanel footerPanel;
    
    /**
     * Create the panel that shows settings manager GUI.
     * @param bc the bundle context
     * @param applicationContext the application context
     */
    public SettingsGUI(final BundleContext bc,
            final ApplicationContext applicationContext)
    {
        this.bc = bc;
        // Kept so the save button's job can later be run through its wait dialog.
        this.applicationContext = applicationContext;
        ApplicationLocalizer localizer =
                applicationContext.getApplicationService().getLocalizer();
        
        // Create the page title
        KPageTitle title = new KPageTitle(localizer.getTitle());
        title.setSize(TITLE_SIZE);
        add(title);
        
        // Create the root node of the tree
        root = new SettingsNode("root",
                localizer.getLocalizedProperty(CATEGORIES_TITLE));
        
        // Size the parent panel
        setSize(GUIConstants.getApplicationPageSize());
        
        // Create the tree, which lists the categories of settings; it's
        // empty at the moment before panels are added to it, see below
        treeBrowser = new SettingsBrowser();
        // Placed directly under the page title, so the tree and the settings panel start at the
        // same height.
        treeBrowser.setPos(0, TITLE_SIZE.height());
        treeBrowser.setSize(TREE_SIZE);
        add(treeBrowser);
        
        // Create the settings panel, which contains the settings themselves
        settingsPanel = new KControlPanel("Settings panel");
        settingsPanel.setFunctionLineHeight(1);
        // The settings panel sits to the right of the tree, separated by PANELS_PADDING (8 on a
        // 9-inch device, 10 otherwise).
        settingsPanel.setBounds(TREE_SIZE.width() + PANELS_PADDING,
                TITLE_SIZE.height(),
                SETTINGS_PANEL_BOUNDS.width(),
                SETTINGS_PANEL_BOUNDS.height());
        add(settingsPanel);
    }
    
    
    /**
     * Initializes the settings tree (must the called once when the panel is
     * created).
     * 
     * @param listRoot <code>true</code>, if the root should be visible on the
     *          tree
     */
    public void initTree(boolean listRoot)
    {
        // Must run after the constructor has created treeBrowser and root. This object serves as
        // column provider, util provider and selection listener at once.
        treeBrowser.init(this, this, this, root, listRoot);
    }
    
    @Override
    public void release()
    {
        // The open panel is handed back to its lifecycle manager before the references are
        // dropped.
        if (selectedNode != null)
        {
            selectedNode.releaseSettingsPanel();
            selectedNode = null;
        }
        
        if (selectedParent != null)
        {
            // The expanded category gets its exit callback so it is not left in the entered state.
            selectedParent.onTreeExit();
            selectedParent = null;
        }
        
        // Every field is nulled only after the callbacks above, since they still read selectedNode
        // and selectedParent.
        treeBrowser = null;
        settingsPanel = null;
        root = null;
        footerPanel = null;
        SAVE_ICON = null;
        TREE_SIZE = null;
        PANELS_SIZE = null;
        TITLE_SIZE = null;
        SETTINGS_PANEL_BOUNDS = null;
        SETTINGS_PANEL_WITH_BUTTON_BOUNDS = null;
        
        super.release();
    }
    
    
    /**
     * Allows to programmatically select a specific tree node.
     * 
     * @param path the path to the node, each element is the id of a tree node,
     *          starting from the id of the root node
     */
    public void selectNode(String[] path)
    {
        // An unknown path is ignored without any change.
        SettingsNode node = findNode(path);
        if (node == null)
        {
            return;
        }
        
        // Reselecting the shown leaf or the expanded category would tear down and rebuild its
        // panel, so it is skipped.
        if (node != selectedNode && node != selectedParent)
        {
            setSelectedNode(node);
        }
    }
    
    
    /**
     * Adds or updates an entry in the settings tree and associates a panel
     * with it.
     * 
     * If the node already exists, its panel is replaced. If the node's parent
     * is selected in the tree, the tree is refreshed. If the node itself is
     * selected, its panel will be refreshed as well.
     * 
     * @param path the path to the node, each element is the id of a tree node,
     *          starting from the id of the root node; the path's last
     *          element is the id of the new node
     * @param displayNames an array of displayable names for the path elements
     *          (again, matches the path entries)
     * @param panelLifecycleManager the panel lifecycle manager or
     *          <code>null</code>, if no settings panel should be associated
     *          with the node
     * @param treeLifecycleManager the tree lifecycle manager or
     *          <code>null</code>, if no lifecycle callbacks should be made
     * @param forbidSorting if <code>true</code>, the sorting of sub-nodes will
     *          be forbidden
     */
    public void addSettingsEntry(String[] path, String[] displayNames,
            PanelLifecycleManager panelLifecycleManager,
            TreeLifecycleManager treeLifecycleManager,
            boolean forbidSorting)
    {
        // Missing intermediate nodes are created on the way down, using the display name at the
        // same index. displayNames must therefore be at least as long as path.
        SettingsNode currentNode = root;
        SettingsNode parent = null;
        int i;
        for (i = 0; i < path.length; i++)
        {
            String id = path[i];
            SettingsNode child = currentNode.findChild(id);
            if (child == null)
            {
                child = new SettingsNode(id, displayNames[i]);
                currentNode.addChild(child);
            }
            // Remembers the node one level above the target. For a path of length 1 this stays
            // null, so entries added directly under root never trigger a refresh.
            if (i == path.length - 2)
            {
                parent = child;
            }
            currentNode = child;
        }
        
        
        // Re-adding an existing path overwrites both managers and the sorting flag.
        currentNode.initialize(panelLifecycleManager, treeLifecycleManager,
                forbidSorting);
        
        // Trigger tree update if needed
        if (parent != null)
        {
            // A new child of the expanded category only becomes visible after the tree is rebuilt.
            if (parent == selectedParent)
            {
                refreshTree();
            }
        }
        if (currentNode == selectedNode)
        {
            // The node itself is selected: its panel is created anew by the new manager.
            selectedNode.releaseSettingsPanel();
            selectedNode = null;
            setSelectedNode(currentNode);
        }
    }
    
    
    /**
     * Removes an entry in the settings tree.
     * 
     * @param path the path to the node, each element is the id of a tree node,
     *          starting from the id of the root node; the path's last
     *          element is the id of the new node
     */
    public void removeSettingsEntry(final String[] path)
    {
        SettingsNode currentNode = root;
        int i;
        // Walks only to the parent of the target. If any step is missing, nothing is removed.
        for (i = 0; i < path.length - 1; i++)
        {
            String name = path[i];
            SettingsNode child = currentNode.findChild(name);
            if (child == null)
            {
                return;
            }
            currentNode = child;
        }
        // An empty path fails here with an index of -1.
        currentNode.removeChild(path[path.length - 1]);
        
        // We need to refresh the tree if we've deleted a child of the
        // currently selected node
        if (currentNode == selectedParent)
        {
            // If the removed node was the selected leaf, its panel stays shown. Only the tree list
            // is rebuilt.
            refreshTree();
        }
    }
    
    
    /**
     * Re-creates the tree on the left-hand side of the screen to display
     * changes.
     */
    private void refreshTree()
    {
        // The selection is read before refresh, because refreshing the browser may report a new
        // selection and change selectedNode.
        SettingsNode currentNode = selectedNode;
        treeBrowser.refresh();
        if (currentNode != null)
        {
            setSelectedNode(currentNode);
        }
    }
    
    
    /*
     * Implementation of BrowserSelectionListener
     */
    /**
     * {@inheritDoc}
     */
    public void browserItemSelected(final TreeNode item)
    {
        // Handle selection in settings tree
        handleItemSelection(item);
    }
    
    
    /*
     * Implementation of BrowserUtilProvider
     */
    
    /**
     * {@inheritDoc}
     */
    public void executeLongJob(final InterruptableJob job,
            final String jobName,
            final String dialogText)
    {
        // The job runs synchronously on the calling thread. jobName and dialogText are not used.
        job.run();
    }
    
    
    /*
     * Implementation of BrowserColumnProvider
     */
    /**
     * {@inheritDoc}
     */
    public KListColumn[] getListColumns(final TreeNode parent,
            final TreeNode[] children)
    {
        KListColumn[] result = new KListColumn[1];
        result[0] = new KListColumn(parent.getName());
        
        // Allow sorting
        if (((SettingsNode) parent).isSortable())
        {
            // The sorter delegates to SettingsNode.compareTo, so rows are ordered by display name.
            result[0].setSorter(new Comparator()
            {
                public int compare(final Object first, final Object second)
                {
                    SettingsNode firstNode = (SettingsNode) first;
                    SettingsNode secondNode = (SettingsNode) second;
                    return firstNode.compareTo(secondNode);
                }
            });
        }
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    public KScrollableComponent getListCellComponent(final TreeNode item,
            final int column)
    {
        final SettingsNode node = (SettingsNode) item;
        PanelLifecycleManager panelLifecycleManager =
                node.getPanelLifecycleManager();
        if (panelLifecycleManager != null)
        {
            // Set the tree row object for the lifecycle manager so it can
            // enable/disable tree rows dynamically
            panelLifecycleManager.setTreeRow(new TreeRow()
            {
                public void setEnabled(final boolean enabled)
                {
                    treeBrowser.setItemEnabled(item, enabled);
                }
            });
        }
        
        // The arrow is shown for any node with children, whether or not it also has a panel.
        return new TreeItem(node.getName(), (int) TREE_SIZE.width(),
                node.hasSubItems());
    }
    
    
    /**
     * Selects the node in the tree and shows it.
     * @param node the node to select
     */
    private void setSelectedNode(final SettingsNode node)
    {
        // Prevent (potential) infinite recursions
        if (selectedNode == node)
        {
            // This stops the loop where selectItem triggers browserItemSelected, which leads back
            // to handleItemSelection.
            return;
        }
        
        // Select the node in the tree as well
        treeBrowser.selectItem(node);
        handleItemSelection(node);
    }
    
    /**
     * Finds a node for the given path.
     * 
     * @param path the path to a node
     * @return the found node or <code>null</code>, if not found
     */
    private SettingsNode findNode(String[] path)
    {
        // An empty path returns root itself.
        SettingsNode currentNode = root;
        int i;
        for (i = 0; i < path.length; i++)
        {
            String name = path[i];
            currentNode = currentNode.findChild(name);
            if (currentNode == null)
            {
                break;
            }
        }
        
        return currentNode;
    }
    
    /**
     * Creates a new footer panel with an OK button and a callback for a given
     * settings node.
     * @param node the node to create the footer for
     * @return the footer
     */
    private KControlPanel getFooter(final SettingsNode node)
    {
        KControlPanel footer = new KControlPanel("OK Button");
        // The footer takes the bottom FOOTER_HEIGHT of the settings area, which is the button
        // height plus 2 pixels for the separator line.
        footer.setBounds(0, SETTINGS_PANEL_WITH_BUTTON_BOUNDS.height(),
                PANELS_SIZE.width(), FOOTER_HEIGHT);
        footer.setBackground(KSkinManager.getLinearGradient("Dialog",
                "Footer Background",
                0, 0,
                0, FOOTER_HEIGHT));
        footer.setSeparator(new QLine(0, 0, (int) PANELS_SIZE.width(), 2));
        footer.setSeparator1(KSkinManager.getColor("ControlFrame", "Separator 1"));
        footer.setSeparator2(KSkinManager.getColor("ControlFrame", "Separator 2"));
        
        KPushButton saveButton = new KPushButton((String) null, false, true);

        saveButton.setIcon(SAVE_ICON);
        
        // The button starts 2 pixels down, below the separator, and fills the footer width.
        saveButton.setBounds(0, 2,
                PANELS_SIZE.width(), BUTTON_HEIGHT);
        
        saveButton.setIconGap(200);
        
        saveButton.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        saveButton.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        
        footer.add(saveButton);
        ((KActionComponent)saveButton).addKActionListener(new KActionAdapter()
        {
            @Override
            public void releasedShort(final KAction action)
            {
                InterruptableJob job = new InterruptableJob()
                {
                    public void run()
                    {
                        // Save failures are logged and posted to the user as a warning. The
                        // wait dialog and the GUI continue afterwards.
                        try
                        {
                            node.handleSaveButtonClick();
                        }
                        catch (SaveError e)
                        {
                            Logger.error("Error while saving settings for "
                                    + "node " + node, e);
                            BaseSettingsPanel.postSystemNotification(bc,
                                    SAVE_FAILED, null, true);
                        }
                        catch (Throwable e)
                        {
                            Logger.error("Error while saving settings for "
                                    + "node " + node, e);
                            BaseSettingsPanel.postSystemNotification(bc,
                                    SAVE_FAILED, null, true);
                        }
                    }
                    
                    public void interrupt()
                    {
                    }
                };
                // Saving goes through the application's wait dialog. A progress dialog is shown
                // only if the job takes longer than LONG_JOB_MAX_DELAY.
                applicationContext.jobWaitDialog(job,
                        LONG_JOB_MAX_DELAY,
                        "Save node",
                        "Saving node " + node,
                        settingsPanel);
            }
            
            /**
             * {@inheritDoc}
             */
            @Override
            public void releasedLong(final KAction action)
            {
                // A long press acts the same as a short press.
                releasedShort(action);
            }
        });
        saveButton.setTransparent(false);
        saveButton.setRounded(KUtils.getArcRade());
        
        return footer;
    }
    
    /**
     * Handles the selection of an item in the settings tree list. If the node
     * has a panel associated to it, it is shown on the right. Otherwise, GUI
     * callbacks are made and the first child of the new node is selected.
     * 
     * @param item the selected node
     */
    private void handleItemSelection(final TreeNode item)
    {
        // Prevent (potential) infinite recursions
        if (item == selectedNode)
        {
            return;
        }
        
        // Release existing panel
        if (selectedNode != null)
        {
            // The previous leaf's panel is destroyed before the new one is created, so only one
            // panel is alive at a time.
            selectedNode.releaseSettingsPanel();
            selectedNode = null;
        }
        
        SettingsNode node = (SettingsNode) item;
        // This returns null for nodes without a panel manager. Such nodes are treated as
        // categories.
        KComponent panel = node.createSettingsPanel();
        
        // The old panel and footer are cleared from the area whichever kind of node is selected
        // next.
        settingsPanel.removeAll();
        if (footerPanel != null)
        {
            footerPanel.destroy();
            footerPanel = null;
        }
        
        if (panel != null)
        {
            // The node we've selected has a panel
            boolean hasSaveButton = node.hasSaveButton();
            if (hasSaveButton)
            {
                // The panel ends where the footer begins.
                panel.setBounds(SETTINGS_PANEL_WITH_BUTTON_BOUNDS);
                settingsPanel.add(panel);
                settingsPanel.add(footerPanel =
                        getFooter(node));
            }
            else
            {
                panel.setBounds(SETTINGS_PANEL_BOUNDS);
                settingsPanel.add(panel);
            }
            // Only leaves with a panel become selectedNode. Categories are tracked in
            // selectedParent instead.
            selectedNode = node;
        }
        else
        {
            // The node we've selected has no panel, hence it's not a leaf.
            // We should select its first child.
            if (selectedParent != null)
            {
                selectedParent.onTreeExit();
            }
            selectedParent = node;
            selectedParent.onTreeEnter();
            SettingsNode child = selectedParent.getFirstChild();
            // Auto-selection happens only if the first child, in sorted order when sorting is on,
            // has a panel. A category whose first child is another category leaves the area empty.
            if (child != null && child.hasPanel())
            {
                setSelectedNode(child);
            }
        }
    }
}
