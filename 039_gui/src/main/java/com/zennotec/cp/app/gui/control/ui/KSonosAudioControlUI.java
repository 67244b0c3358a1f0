/*
 * Paints the Sonos audio control by drawing the inherited action panel first and then two-tone
 * separator lines across it. Their number and positions depend on whether the control reports its
 * favorites list as expanded. paint chooses the y positions and drawSeparator draws each line,
 * switching antialiasing off and back on only if it was on.
 */
package com.zennotec.cp.app.gui.control.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KActionPanelUI;
import com.zennotec.cp.app.gui.control.KSonosAudioControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;

/**
 * UI for Sonos Audio control favorites.
 *
 */
public class KSonosAudioControlUI extends KActionPanelUI {
    
    private QColor SEPARATOR_BG1  = KSkinManager.getColor("Flyout", "Separator 1");
    private QColor SEPARATOR_BG2  = KSkinManager.getColor("Flyout", "Separator 2");
    
    /**
     * Collapsed-layout positions in pixels, each offset from the one before: 106, 160, 214 and 268
     * on a 9-inch screen, otherwise 154, 228, 305 and 382.
     */
    private int COLLAPSED_FAVORITES_SEPARATOR_1 = KUtils.is9Inch() ? 106 : 154;
    private int COLLAPSED_FAVORITES_SEPARATOR_2 = COLLAPSED_FAVORITES_SEPARATOR_1 + (KUtils.is9Inch() ? 54: 74);
    private int COLLAPSED_FAVORITES_SEPARATOR_3 = COLLAPSED_FAVORITES_SEPARATOR_2 + (KUtils.is9Inch() ? 54: 77);
    private int COLLAPSED_FAVORITES_SEPARATOR_4 = COLLAPSED_FAVORITES_SEPARATOR_3 + (KUtils.is9Inch() ? 54: 77);
    /**
     * With favorites expanded only this single separator is drawn, at 75 or 105 pixels.
     */
    private int EXPANDED_FAVORITES_SEPARATOR    = KUtils.is9Inch() ? 75: 105;
    
    @Override
    public void paint(QPainter painter, KComponent comp) {
        // The panel is drawn before the separators so the lines are not covered.
        super.paint(painter, comp);
        
        KSonosAudioControl control = (KSonosAudioControl) comp;

        if (control.isFavoritesExpanded()) {            
            drawSeparator(painter, comp, EXPANDED_FAVORITES_SEPARATOR);                        
        } else {
            drawSeparator(painter, comp, COLLAPSED_FAVORITES_SEPARATOR_1);
            drawSeparator(painter, comp, COLLAPSED_FAVORITES_SEPARATOR_2);
            drawSeparator(painter, comp, COLLAPSED_FAVORITES_SEPARATOR_3);
            drawSeparator(painter, comp, COLLAPSED_FAVORITES_SEPARATOR_4);
        }
    }
                  
    private void drawSeparator(QPainter painter,KComponent component, int yPosition) {
        // Reads the antialiasing bit from the painter's hint flags so it can be turned off for
        // these lines and handed back unchanged at the end.
        boolean isAntialiasing = (0 != ( painter.renderHints().value() &
                QPainter.RenderHint.Antialiasing.value() ));
        
        if (isAntialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);
        }
        
        // draw upper separator
        painter.setPen(SEPARATOR_BG1);
        // A separator covers two full-width rows, this one in the first colour and the one below
        // in the second, so a separator at 154 fills rows 154 and 155.
        painter.drawLine(0, yPosition, (int)component.getWidth(), yPosition);
        
        // draw lower separator
        painter.setPen(SEPARATOR_BG2);
        painter.drawLine(0, yPosition+1, (int)component.getWidth(), yPosition+1);
        
        if (isAntialiasing) {
            painter.setRenderHint(QPainter.RenderHint.Antialiasing, true);
        }    
    }
}
