/*
 * Builds a one-column list of category names with an open button beside it, all on one panel
 * obtained through getUI. setCategories fills the list and highlights the first row. The list
 * reports highlight changes back here, and the button is enabled only while a row is highlighted.
 * Pressing the button, short or long, passes the highlighted row's index and name to the owning
 * view's editCategory. The view is cast to KApplication for its localized texts, so it must also
 * be one.
 */
package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.scenes.impl.ApplicationFullScreenView;
import com.zalnoren.mgui.PComponent;

/**
 * Shows the main categories screen.
 */
public class CategoryGUI implements KActionListener, KListActionListener {
    
    private ApplicationFullScreenView view;
    private KPanel mainPanel;
    private KSelectionList selectionList;
    private KPushButton button;
    
    
    public CategoryGUI(ApplicationFullScreenView view) {
        this.view = view;
        init();
        
    }

    /**
     * The button starts disabled through highlightChanged with -1, since no row is highlighted
     * before setCategories runs.
     */
    private void init() {
        selectionList = new KSelectionList(30);
        selectionList.setKListActionListener(this);
        
        selectionList.setHeaders(new String[]{((KApplication) view).getLocalizedProperty("List.Category.Header.Name")});
    
        button = new KPushButton(((KApplication) view).getLocalizedProperty("Button.Open.Category"), false, true);
        button.setLinkButton();
        button.addKActionListener(this);
        ((PComponent) button).setBounds(597, 270, 191, 49);
        button.setWordwrap(true);
        
        mainPanel = new KPanel(null, "SceneEditor - Category");
        ((PComponent) mainPanel).add(selectionList);
        ((PComponent) mainPanel).add(button);
        
        highlightChanged(null, -1);
    }
    
    public KPanel getUI() {
        return mainPanel;
    }
    
    /**
     * Detaches the list listener and drops every reference. The object must not be used
     * afterwards, because its fields are null.
     */
    public void dispose() {
        selectionList.setKListActionListener(null);
        view = null;
        mainPanel = null;
        selectionList = null;
        button = null;
    }

    public void risingEdge(KAction action) {}

    public void longPress(KAction action) {}

    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    /**
     * The row's first column holds the category name, because setCategories stores a single String
     * per row.
     */
    public void releasedShort(KAction action) {
        int row = selectionList.getHighlightedRow();
        Object rowData[] = selectionList.getRow(row);
        view.editCategory(row, (String) rowData[0]);
    }

    public void highlightChanged(KSelectionList source, int row) {
        button.setEnabled(row != -1);
    }

    public void selectionChanged(KSelectionList source, int row, int column,
            boolean enabled) {
    }
    
    public void setCategories(String categories[]) {
        selectionList.removeAllData();
        
        // A null array leaves the list empty after the clear above.
        if(categories == null) {
            return;
        }
        
        for(int i = 0; i < categories.length; i++) {
            Object rowData[] = {
                categories[i]
            };
            selectionList.addRow(rowData);
        }
        
        selectionList.setHighlightedRow(0);
    }
    
    public void selectCategory(int categoryIndex) {
        selectionList.setHighlightedRow(categoryIndex);
    }
}
