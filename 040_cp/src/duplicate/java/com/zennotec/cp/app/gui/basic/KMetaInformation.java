/*
 * Sets up a label subclass entirely in its constructor for word-wrapped, multi-line text, using
 * the look-and-feel default font, fixed alignment settings, a text inset and the LINE_INTERLEAVE
 * spacing.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Insets;

public class KMetaInformation extends KLabel 
    implements KSections, KFonts {
    
    /**
     * Public so other code can read the same line spacing this label passes to setLineInterleave.
     */
    public static final byte LINE_INTERLEAVE = 2;
    /**
     * Creates a multiline, word-wrapping label.
     */
    public KMetaInformation() {
        super.setVerticalTextPosition(3);
        super.setVerticalAlignment(3);
        super.setHorizontalTextPosition(10);
        super.setJustification(2);
        super.setLineInterleave(LINE_INTERLEAVE);
        super.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
        super.setTextInsets(Insets.getInsets(0, 10, 0, 0));
        super.setWordwrap(true);
        super.setWordwrapLines(10);// up to 10 lines
    }

}
