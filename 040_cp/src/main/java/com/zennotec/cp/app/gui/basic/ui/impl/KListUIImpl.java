/*
 * Supplies the UI for KList components and falls back to the plain list UI for any other
 * component. Installing defaults removes the list's layout and border, applies the SelectionList
 * font and colors, and copies the list's fixed cell width and height into this UI.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.list.KList;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.ListUIImpl;

/**
 * The basic/default GUI for KList component.
 */
public class KListUIImpl extends ListUIImpl implements KSections, KFonts, KColors {

	/**
	 * Instance of this user interface.
	 * 
	 * @param c the PList component
	 * @return the UI for a KList
	 */
	public static ComponentUI createUI(PComponent c) {
			if (!(c instanceof KList)) {
				LoggerEx.debug("default list ui for " + c.getClass());
				return ListUIImpl.createUI(c);
			}
			return new KListUIImpl();
	}

    protected void installDefaults(PComponent comp) {
    	
        list.setLayout(null);
        list.setBorder(null);
                
        list.setFont(LookAndFeel.getLFFont("SelectionList", "Font"));
        list.setForeground(LookAndFeel.getLFColor("SelectionList", "Foreground"));
        // Selected items keep the normal text color, so only the highlight background marks them.
        list.setSelectionForeground(list.getForeground());
        
        list.setSelectionBackground(LookAndFeel.getLFColor("SelectionList", "Highlight Background")); 

        fixedCellHeight = list.getFixedCellHeight();
        fixedCellWidth = list.getFixedCellWidth();

   }
}
