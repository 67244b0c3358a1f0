package com.zennotec.cp.impl.gui.settings;

/**
 * Interface that runs lifecycle callbacks for a single tree item that is a
 * category.
 * 
 * Use a TreeLifecycleManager if you wish to get notified when the item
 * expands and/or collapses in the tree.
 */
public interface TreeLifecycleManager
{
    /**
     * Called when the category is expanded.
     */
    void onTreeEnter();
    
    /**
     * Called when the category is collapsed.
     */
    void onTreeExit();
}
