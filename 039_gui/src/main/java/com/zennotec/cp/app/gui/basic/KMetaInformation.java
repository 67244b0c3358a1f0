/*
 * Presets a label for meta text: aligned bottom-left, one side inset by 10, with word wrap limited
 * to 10 lines.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.data.KInsets;

/**
 * KMetaInformation
 */
public class KMetaInformation extends KLabel {

    /**
     * Constructor
     */
    public KMetaInformation() {
        super();
        
        setVerticalAlignment(KLabel.ALIGNMENT_BOTTOM);
        setHorizontalAlignment(KLabel.ALIGNMENT_LEFT);
        
        setTextInsets(new KInsets(0, 10, 0, 0));
        
        setWordwrap(true);
        setWordwrapLines(10);
    }
}
