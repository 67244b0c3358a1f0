package com.zennotec.cp.impl.gui.settings;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.sys.utils.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An entry in the settings tree.
 */
public class SettingsNode implements TreeNode, Comparable
{
    /**
     * The name of this node.
     */
    private final String name;
    
    /**
     * The id of this node.
     */
    private final String id;
    
    /**
     * The parent of this node.
     */
    private SettingsNode parent;
    
    /**
     * If this node has children, its children. Otherwise, <code>null</code>.
     */
    private List children;
    
    /**
     * The settings panel.
     */
    private KComponent settingsPanel;
    
    /**
     * The panel lifecycle manager.
     */
    private PanelLifecycleManager panelLifecycleManager;
    
    /**
     * The tree lifecycle manager.
     */
    private TreeLifecycleManager treeLifecycleManager;
    
    /**
     * <code>true</code> if sorting is allowed.
     */
    private boolean isSortable = true;
    
    /**
     * Creates a new entry.
     * 
     * @param id unique id of the node (remains unchanged between restarts;
     *          this id must be unique among sub-nodes of the parent)
     * @param name the name of the node
     */
    public SettingsNode(final String id, final String name)
    {
        // The id is used to match path elements, and the name is used for display and sorting.
        this.id = id;
        this.name = name;
    }
    
    /**
     * Initializes the settings node with a panel and a tree lifecycle manager.
     * 
     * @param panelLifecycleManager the panel lifecycle manager (may be
     *          <code>null</code>, if the node has no panel and doesn't need
     *          notifications -- in that case, the node will be used as a
     *          tree cathegory)
     * @param treeLifecycleManager the tree lifecycle manager (may be
     *          <code>null</code>, if no callbacks shall be made)
     * @param forbidSorting if <code>true</code>, sorting of sub-nodes will
     *          be forbidden
     */
    public void initialize(
            final PanelLifecycleManager panelLifecycleManager,
                    final TreeLifecycleManager treeLifecycleManager,
                    final boolean forbidSorting)
    {
        this.panelLifecycleManager = panelLifecycleManager;
        this.treeLifecycleManager = treeLifecycleManager;
        // Sorting is on by default. It stays on until initialize is called with forbidSorting set.
        this.isSortable = !forbidSorting;
    }
    
    /**
     * Getter for the panelLifecycleManager property.
     * @return the panelLifecycleManager
     */
    public PanelLifecycleManager getPanelLifecycleManager()
    {
        return panelLifecycleManager;
    }
    
    /**
     * Returns <code>true</code> if the node has a panel; <code>false</code>
     * otherwise.
     * @return <code>true</code>, if the node has a panel
     */
    public boolean hasPanel()
    {
        return panelLifecycleManager != null;
    }
    
    /**
     * Returns <code>true</code> if the node is sortable.
     * 
     * @return <code>true</code> if the node is sortable; <code>false</code>
     *          otherwise
     */
    public boolean isSortable()
    {
        return isSortable;
    }
    
    /**
     * Creates the settings panel for this object.
     * @return the panel or <code>null</code>, if this object has no panel
     */
    public KComponent createSettingsPanel()
    {
        if (panelLifecycleManager != null)
        {
            // A new panel is created on every call. Any earlier panel is overwritten without being
            // destroyed, so callers must release it first.
            settingsPanel = panelLifecycleManager.createPanel();
        }
        // Returns null when there is no manager. It can also return a panel that is still held if
        // the manager was removed after creation.
        return settingsPanel;
    }
    
    /**
     * Releases the settings panel for this object.
     */
    public void releaseSettingsPanel()
    {
        // The panel is given back only to the manager that created it. If there is no manager, the
        // reference is kept.
        if (panelLifecycleManager != null && settingsPanel != null)
        {
            panelLifecycleManager.destroyPanel(settingsPanel);
            settingsPanel = null;
        }
    }
    
    /**
     * If a tree lifecycle manager exists, delegates the call to it.
     */
    public void onTreeEnter()
    {
        if (treeLifecycleManager != null)
        {
            treeLifecycleManager.onTreeEnter();
        }
    }
    
    /**
     * If a tree lifecycle manager exists, delegates the call to it.
     */
    public void onTreeExit()
    {
        if (treeLifecycleManager != null)
        {
            treeLifecycleManager.onTreeExit();
        }
    }
    
    /**
     * Returns whether the node has a save button.
     * 
     * @return <code>true</code>, if the node has a Save button
     */
    public boolean hasSaveButton()
    {
        // This depends on the panel currently created. It is false before createSettingsPanel has
        // run and after the panel is released.
        return settingsPanel instanceof SaveButtonPressHandler;
    }
    
    /**
     * Called on Save button click.
     * @throws SaveError on error while saving
     */
    public void handleSaveButtonClick() throws SaveError
    {
        ((SaveButtonPressHandler) settingsPanel).onSaveButtonPressed();
    }
    
    
    /**
     * Adds a child node.
     * @param node the child node
     */
    public void addChild(SettingsNode node)
    {
        if (children == null)
        {
            children = new ArrayList();
        }
        children.add(node);
        // The back-link is set here. Duplicate ids are not rejected, and findChild returns the
        // first one added.
        node.parent = this;
    }
    
    /**
     * Removes a child node given its id.
     * @param name the id of the node to remove.
     */
    public void removeChild(final String name)
    {
        // A missing id gives a null child, and removing null from the list has no effect. The
        // removed node keeps its parent link.
        SettingsNode child = findChild(name);
        if (children != null)
        {
            children.remove(child);
        }
    }
    
    /**
     * Find the first child with a given id.
     * @param id the id to look for
     * @return the first child or <code>null</code> if not found
     */
    public SettingsNode findChild(String id)
    {
        if (children == null)
        {
            return null;
        }
        else
        {
            Iterator i = children.iterator();
            while (i.hasNext())
            {
                SettingsNode child = (SettingsNode) i.next();
                // Ids are compared case-sensitively. A null id argument throws.
                if (id.equals(child.id))
                {
                    return child;
                }
            }
            return null;
        }
    }
    
    /**
     * Returns the first child, or <code>null</code> if there is no first
     * child.
     * 
     * @return the first child, or <code>null</code> if there is no first
     *          child
     */
    public SettingsNode getFirstChild()
    {
        // Uses the same order as the tree display, so "first" means alphabetically first when
        // sorting is on.
        TreeNode[] subNodes = getSubItems();
        return (subNodes != null && subNodes.length > 0) ? 
                (SettingsNode) subNodes[0] : null;
    }
    
    
    /*
     * Implementation of TreeNode
     */
    
    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * {@inheritDoc}
     */
    public TreeNode getParent()
    {
        return parent;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean hasSubItems()
    {
        return children != null && children.size() > 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public TreeNode[] getSubItems()
    {
        // An empty child list is reported as null rather than an empty array.
        if (children == null || children.size() == 0)
        {
            return null;
        }
        // Sorting is done on a copy, so insertion order is kept in the list for findChild and
        // removal.
        TreeNode[] result =
                (TreeNode[]) children.toArray(new TreeNode[children.size()]);
        
        // Only sort if needed
        if (isSortable)
        {
            // Sorting uses compareTo, which compares names. Two nodes with the same name keep
            // their insertion order.
            Arrays.sort(result);
        }
        
        return result;
    }
    
    
    /*
     * Implementation of Comparable
     */
    
    /**
     * {@inheritDoc}
     */
    public int compareTo(final Object other)
    {
        SettingsNode otherNode = (SettingsNode) other;
        // The ordering is case-sensitive and throws if either name is null.
        return name.compareTo(otherNode.name);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SettingsNode [")
          .append((name != null) ? "name=" + name + ", " : "")
          .append((id != null) ? "id=" + id : "")
          .append("]");
        return sb.toString();
    }
}
