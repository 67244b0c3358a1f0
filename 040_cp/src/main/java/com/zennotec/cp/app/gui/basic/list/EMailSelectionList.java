/*
 * Selection list that takes its right-to-left flag from the config bidi check on a class name and
 * installs its look-and-feel UI once, in the constructor; setRightToLeft and updateUI are empty.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zalnoren.mgui.LookAndFeel;

public class EMailSelectionList extends KSelectionList {
	
    public EMailSelectionList(final int selectionMode, final String className) {
        super(selectionMode);
        
        rightToLeft = ConfigUtils.isBidiText(className);
        
        setUI(LookAndFeel.getLFUI(this));
    }
    
    public void setRightToLeft(boolean rightToLeft) {
    }

    public void updateUI() {
    }
}
