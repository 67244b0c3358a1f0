/*
 * Paints a sequence button's icon, taking the running icon first, then the paused one, and falling
 * back to the inherited icon when the button returns neither.
 */
package com.zennotec.cp.app.gui.control.ui;

import com.zennotec.cp.app.gui.basic.KIconButton;
import com.zennotec.cp.app.gui.basic.ui.KIconButtonUI;
import com.zennotec.cp.app.gui.control.KSequenceButton;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KSequenceButtonUI extends KIconButtonUI{

    @Override
    protected void paintIcon(QPainter painter, KIconButton button) {
        // A non-null running icon wins even when a paused icon is also set.
        QPixmap iconRun = ((KSequenceButton)button).getSequenceRunningIcon();
        if(iconRun != null){
            paintIcon(painter, button, iconRun);
        }else{
            QPixmap iconPause = ((KSequenceButton)button).getSequencePausedIcon();
            if(iconPause != null){
                paintIcon(painter, button, iconPause);
            }else{
                super.paintIcon(painter, button);
            }
        }
        
    }
}
