/*
 * Lists the functions and actions that may be added to a scene, each with a checkbox in column 2,
 * plus back and insert buttons on one panel. setData filters and orders the entries into sceneInfo
 * and adds one row per entry in that same order, so row i stands for sceneInfo[i]. Checkbox
 * changes drive the insert button's enabled state. Insert hands the checked entries to the view's
 * insertFunction and then returns through backPerformed, while back returns directly.
 */
package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageGroups;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.scenes.impl.ApplicationFullScreenView;
import com.zennotec.cp.app.scenes.impl.ScenesCommandInfo;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * Shows what functions can be added to the scene.
 */
public class InsertFunctionGUI implements KListActionListener, KActionListener, ImageGroups, KImages {
    
    private ApplicationFullScreenView view;
    private KPanel mainPanel;
    private KSelectionList list;
    private KPushButton backButton;
    private KPushButton insertButton;
    /**
     * Holds the filtered, ordered entries behind the list rows; each index matches its row index.
     */
    private ScenesCommandInfo sceneInfo[];
    
    public InsertFunctionGUI(ApplicationFullScreenView view) {
        this.view = view;
        init();
    }

    private void init() {
        list = new KSelectionList(34);
        list.setHeaders(new String[]{null, ((KApplication) view).getLocalizedProperty("List.InsertFunction.Header.Function"), ((KApplication) view).getLocalizedProperty("List.InsertFunction.Header.Use")});
        list.setKListActionListener(this);
        
        backButton = new KPushButton(((KApplication) view).getLocalizedProperty("Button.Back"), false, true);
        backButton.addKActionListener(this);
        ((PComponent) backButton).setBounds(597, 216, 191, 49);
        backButton.setWordwrap(true);
        
        insertButton = new KPushButton(((KApplication) view).getLocalizedProperty("Button.Insert"), false, true);
        insertButton.addKActionListener(this);
        ((PComponent) insertButton).setBounds(597, 270, 191, 49);
        insertButton.setWordwrap(true);
        
        mainPanel = new KPanel(null, "SceneEditor - Insert Function");
        ((PComponent) mainPanel).add(list);
        ((PComponent) mainPanel).add(backButton);
        ((PComponent) mainPanel).add(insertButton);
        
        highlightChanged(null, -1);
    }
    
    public KPanel getUI() {
        return mainPanel;
    }
    
    public void dispose() {
        list.setKListActionListener(null);
        view = null;
        mainPanel = null;
        list = null;
        backButton = null;
        insertButton = null;
    }
    
    public void highlightChanged(KSelectionList source, int row) {}

    /**
     * Enables insert when this change checked a box. Otherwise it scans all rows from the end for
     * any box still checked in column 2, and disables insert only if none is found.
     */
    public void selectionChanged(KSelectionList source, int row, int column,
            boolean enabled) {
        if(enabled) {
            insertButton.setEnabled(true);
            return;
        }
        for(int i = list.size() - 1; i >= 0; i--) {
            if(list.getSelection(i, 2) == true) {
                insertButton.setEnabled(true);
                return;
            }
        }
        insertButton.setEnabled(false);
    }

    public void risingEdge(KAction action) {}

    public void longPress(KAction action) {}

    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        Object source = action.getSource();
        if(source == backButton) {
            view.backPerformed(this);
        } else if(source == insertButton) {
            Vector info = new Vector();
            // Pairs row i with sceneInfo[i], matching the order in which setData added the rows.
            for(int i = 0; i < sceneInfo.length; i++) {
                if(list.getSelection(i, 2) == true) {
                    info.addElement(sceneInfo[i]);
                }
            }
            // insertFunction is called only when at least one row is checked; backPerformed below
            // runs either way.
            if(info.size() > 0) {
                ScenesCommandInfo result[] = new ScenesCommandInfo[info.size()];
                info.copyInto(result);
                view.insertFunction(result);
            }
            view.backPerformed(this);
        }
    }
    
    public void setData(ScenesCommandInfo info[]) {
        list.removeAllData();
        list.clearSort();
        // Insert stays disabled until a checkbox is set. A null or empty input returns with the
        // list empty.
        insertButton.setEnabled(false);
        if(info == null || info.length <= 0) {
            return;
        }
        
        // count the released entries that are not UINT4
        int n = info.length;
        for(int i = 0; i < info.length; i++) {
            if(isUINT4(info[i]) || info[i].isReleased() == false) {
                n -= 1;
            }
        }
        
        sceneInfo = new ScenesCommandInfo[n];
        
        // functions first, then actions
        int sceneInfoindex = 0;
        // Both passes use the same filter as the count, so together they fill all n slots exactly.
        // The first pass takes non-actions and the second takes actions, each keeping input order.
        for(int i = 0; i < info.length; i++) {
            if(ApplicationFullScreenView.isAction(info[i]) == false && isUINT4(info[i]) == false) {
                if(info[i].isReleased() == true) {
                    sceneInfo[sceneInfoindex++] = info[i];
                }
            }
        }
        
        for(int i = 0; i < info.length; i++) {
            if(ApplicationFullScreenView.isAction(info[i]) == true && isUINT4(info[i]) == false) {
                if(info[i].isReleased() == true) {
                    sceneInfo[sceneInfoindex++] = info[i];
                }
            }
        }
        
        // Loaded once and shown as the icon of every function row; action rows get null in that
        // column.
        Image sceneImage = ImageManager.getImage("13_state-display-CP_SD2", "CP_SD2_scene-inact");
        
        for(int i = 0; i < sceneInfo.length; i++) {
            boolean isAction = ApplicationFullScreenView.isAction(sceneInfo[i]);
            // The columns are the icon, the display name, and an unchecked box (Boolean.FALSE)
            // that is read back as column 2.
            Object rowData[] = {
                    isAction ? null : sceneImage,
                    sceneInfo[i].getDisplayName(),
                    Boolean.FALSE
            };
            list.addRow(rowData);
        }
        
        // select the first row
        list.setHighlightedRow(0);
    }
    
    /**
     * True only when the entry has a DP function whose data type is 3; entries without a DP
     * function pass the filter.
     */
    private boolean isUINT4(ScenesCommandInfo info) {
        return info.getDPFunction() != null && info.getDPFunction().getDataType() == 3;
    }
}
