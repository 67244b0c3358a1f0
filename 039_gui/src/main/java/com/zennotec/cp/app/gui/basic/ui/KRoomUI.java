/*
 * Paints a room tile on top of the base component painting: a pressed highlight, up to two state
 * indicator images, the room name and an access icon. paint reads geometry and state from the
 * KRoom and turns its state-display type into which indicators to draw. The images and highlight
 * brush are fetched from KSkinManager once, when the UI object is built. Text placement depends on
 * the room's right-to-left flag and on how the room's access level compares with AccessControl's
 * current level.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KRoom;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

public class KRoomUI extends KComponentUI {
    
    /**
     * Always zero, so each horizontalGap term in paint adds nothing to the layout arithmetic.
     */
    private final int horizontalGap = 0;
    
    private QBrush highlightColor = new QBrush(KSkinManager.getColor("Flyout", "Highlight Background"));
    
    private QPixmap onImageSmall     = KSkinManager.getImage("16", "005").getFrame(0);
    private QPixmap offImageSmall    = KSkinManager.getImage("16", "005").getFrame(2);
    
    private QPixmap onImageLarge     = KSkinManager.getImage("16", "006").getFrame(0);
    private QPixmap offImageLarge    = KSkinManager.getImage("16", "006").getFrame(2);
    
    private QPixmap lockedImage      = KSkinManager.getImage("02", "100").getFrame(0);
    private QPixmap unlockedImage    = KSkinManager.getImage("02", "101").getFrame(0);
   
    public void paint(QPainter g, KComponent c) {
        super.paint(g, c);
        
        KRoom room = (KRoom)c;
        int indicatorSize = room.getStateDisplaySize();
        
        boolean isRTL = ((KComponent)room).isRTL();
        
        // The pressed highlight fills the room's own shape rather than its bounding box.
        if (room.isPressed()) {
            QPainterPath path = room.shape();
            g.fillPath(path, highlightColor);
            KUtils.refQObject(path);
        }
        int indicatorType = room.getStateDisplay();
        
        boolean isLightOn = room.isLightOn();
        boolean isWindowOpen = room.isWindowOpen();
        
        int sx, sy, sw;
        QRectF rect = room.getStateDisplayRect();
        
        sx = (int) rect.x();
        sy = (int) rect.y();
        sw = (int) rect.width();
                
        // Type 3 draws only the light indicator, type 2 only the window indicator, type 4 both;
        // other values draw neither.
        if (indicatorType == 3 || indicatorType == 4) {
            QPixmap lightImage = getImage(indicatorSize, isLightOn);
            QPointF pos;
            
            // Right-to-left places the light icon near the left edge of the state rectangle;
            // left-to-right places it its width in from the right indent.
            if (isRTL) {
                pos = new QPointF(sx + KRoom.STATE_DISPLAY_RIGHT_INDENT, 
                		sy + KRoom.STATE_DISPLAY_TOP_OFFSET); 
            }
            else
                pos = new QPointF (sx + sw - KRoom.STATE_DISPLAY_RIGHT_INDENT - lightImage.width(), 
                        sy + KRoom.STATE_DISPLAY_TOP_OFFSET);

            UIUtil.paintColorAddon(g, room.getStateRightColor(), pos,
                    lightImage.size(), lightImage);

            KUtils.refQObject(pos);
            KUtils.refQObject(lightImage);
        }

        if (indicatorType == 2 || indicatorType == 4) {
            QPixmap windowImage = getImage(indicatorSize, isWindowOpen);
            QPointF pos;
            
            // The window icon sits one further image width inward from the light icon's slot,
            // mirrored for right-to-left; e.g. with sx 0, sw 100, gaps width 10 and a 20-pixel
            // image, left-to-right x is 100 - 10 - 40 = 50.
            if (isRTL) {
                pos = new QPointF(sx + KRoom.STATE_DISPLAY_GAPS_WIDTH + windowImage.width(), 
                		sy + KRoom.STATE_DISPLAY_TOP_OFFSET);
            }
            else {
                pos = new QPointF(sx + sw - KRoom.STATE_DISPLAY_GAPS_WIDTH - 2*windowImage.width(), 
                		sy + KRoom.STATE_DISPLAY_TOP_OFFSET);
            }
            UIUtil.paintColorAddon(g, room.getStateLeftColor(), pos,
                    windowImage.size(), windowImage);

            KUtils.refQObject(pos);
            KUtils.refQObject(windowImage);
        }

        g.setPen(((KComponent)room).getForeground());
        g.setFont(((KComponent)room).getFont());
        
        String name = room.getName();
           
        QRectF roomBounds = room.getRoomNameRect();
        
        int rx = (int) roomBounds.x();
        int ry = (int) roomBounds.y();
        int rw = (int) roomBounds.width();
        int rh = (int) roomBounds.height();
        
        int namewidth;

        namewidth = (rw - horizontalGap);
        // Truncation runs only when the full name is wider than the name area.
        if (namewidth - horizontalGap < ((KComponent)room).getFontMetrics().width(name)) {
            int msglen = (int) ((KComponent)room).getFontMetrics().width("...");

            // Characters are dropped from the end until name plus "..." fits; e.g. width 100 with
            // a 12-pixel ellipsis keeps cutting until the name is at most 88 wide. An empty result
            // still gets the ellipsis.
            while (name.length() > 0 && ((KComponent)room).getFontMetrics().width(name) + msglen > namewidth - horizontalGap) {
                name = name.substring(0, name.length() - 1);
            }
            // Right-to-left puts the ellipsis before the kept text, but the kept text is still the
            // start of the name.
            if (isRTL) {
                name = "..." + name; 
            }
            else {
                name = name + "...";
            }
        }

        // Any positive access level reserves space for an icon; the locked image is chosen only
        // when the current access level is below the room's, otherwise the unlocked image shows.
        boolean locked = ((KComponent)room).getAccessLevel() > 0;
        QPixmap icon = (AccessControl.getCurrentLevel() < ((KComponent)room).getAccessLevel()) ? lockedImage : unlockedImage;

        QRect textBounds = new QRect();

        // Text is shifted right by the icon width plus a 4-pixel gap so centring happens in the
        // narrowed area.
        int lockedRightInset = (locked) ? icon.width() + 4 : 0; 
        g.drawText(rx + lockedRightInset + horizontalGap, ry, rw - horizontalGap-lockedRightInset, rh,
                KComponent.ALIGNMENT_HCENTER | KComponent.ALIGNMENT_VCENTER, name, textBounds);
        
        if (locked) {
        	// The icon is drawn just left of where the centred text actually landed, using the
        	// bounds drawText reported.
        	g.drawPixmap(textBounds.x() - icon.width() - 4, textBounds.y() + 3, icon);
        }

        KUtils.refQObject(textBounds);
    }
    
    private QPixmap getImage(int size, boolean isOn) {
    	// Size 1 selects the small images; any other value selects the large ones.
    	if (size == 1) {
    		return (isOn) ? onImageSmall : offImageSmall;
    	}
    	return (isOn) ? onImageLarge : offImageLarge;
    }
}
