/*
 * A status-bar push button that, once given a room-temperature target, handles each mouse event
 * itself and then forwards it to that target. Without a target it ignores mouse events.
 */
package com.zennotec.cp.app.settings.impl.temperature;

import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.control.KRoomTemperatureStatus;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Point;

public class TemperatureButton extends KPushButton {
    
    private KRoomTemperatureStatus rtc;

    public TemperatureButton() {
        super();
        setPressedBackground(LookAndFeel.getLFColor("StatusBar", "Highlight Background"));
    }

    public void setRedirectToComponent(KRoomTemperatureStatus rtc) {
        this.rtc = rtc;
    }
    
    public void fireMouseEvent(MouseEvent e) {
        // A local copy is read once, so the null check and the uses below all see the same target.
        KRoomTemperatureStatus rtc = this.rtc;
        if (rtc != null) {
            super.fireMouseEvent(e);

            // The event is retargeted before rtc handles it: its point is converted into rtc's
            // coordinates and its source is set to rtc.
            Point p = PGUIUtilities.convertPoint(this, e.getX(), e.getY(), rtc);
            e.setPoint(p);
            Recycler.recycle(p);
            e.setSource(rtc);
            rtc.fireMouseEvent(e);
        }
    }

}
