/*
 * Lays out and paints one item of the RTC2 control frame. The constructor fixes every pixel
 * position for either the 9-inch or the larger screen and loads the skin icons, installDefaults
 * sizes the item to match, and paint draws by item type. A temperature item shows a heating or
 * cooling icon with its text, a fan item shows that icon, the fan text and a fan icon, and any
 * other type shows its mode icon. paintText reuses the font, colour and text rectangles built once
 * in the constructor.
 */
package com.zennotec.cp.app.gui.control.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.control.KRTC2ControlFrame;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * UI delegate of the controlframe of the RTC2 Control item.
 * 
 *
 */

public class KRTC2ControlFrameItemUI extends KComponentUI {
        
    private final int RTC_CF_WIDTH;
    private final int RTC_ITEM_HEIGHT;
    private final int MAIN_ICON_X;
    private final int MAIN_ICON_Y;
    private final int MAIN_ICON_SIDE_WIDTH;
    
    private final int TEMPERATURE_ICON_X;
    private final int TEMPERATURE_ICON_Y;
    private final int TEMPERATURE_TEXT_X;
    private final int TEMPERATURE_TEXT_Y;
    private final int TEMPERATURE_TEXT_WIDTH;
    private final int TEMPERATURE_TEXT_HEIGHT;

    private final int FAN_ICON_X;
    private final int FAN_ICON_Y_OFFSET;
    final KMultipartImage TEMPERATURE_ICON_HEATING;
    final KMultipartImage TEMPERATURE_ICON_COOLING;
    final KMultipartImage FAN_ICON;
    final KMultipartImage AUTO_FAN_ICON;
    
    public final QFont FONT = KSkinManager.getFont("ControlFrame", "Information Font");
    
    
    public final QColor FOREGROUND_INACTIVE = KSkinManager.getColor("ControlFrame", "Foreground"); 
    public final QColor FOREGROUND_ACTIVE = KSkinManager.getColor("ControlFrame", "Headline Activated");    
    
    /**
     * Declared after FONT and initialised before the constructor body runs, so the constructor can
     * already use its line height.
     */
    public final QFontMetricsF fontMetrix = new QFontMetricsF(FONT);
    private final QRectF teperatureTextBounds;
    private final QRectF fanTextBounds;
    
    public KRTC2ControlFrameItemUI(){
        
        if (KUtils.is9Inch()){
            RTC_CF_WIDTH = 191;
            RTC_ITEM_HEIGHT = 70;
            MAIN_ICON_X = 65;
            MAIN_ICON_Y = 3;
            MAIN_ICON_SIDE_WIDTH = 60;
            TEMPERATURE_ICON_X = 30;
            TEMPERATURE_ICON_Y = 16;
            TEMPERATURE_TEXT_X = 78;
            // The text rectangle's top is raised by the font height so its bottom stays put; with
            // a 20-pixel font height it is 70 - 28 - 20 - 1 = 21.
            TEMPERATURE_TEXT_Y = (int) (RTC_ITEM_HEIGHT - 28 - fontMetrix.height() - 1);
            TEMPERATURE_TEXT_WIDTH = 100;
            TEMPERATURE_TEXT_HEIGHT = 30;
            FAN_ICON_X = 121;
            FAN_ICON_Y_OFFSET = 2;
        }
        else{
            RTC_CF_WIDTH = 244;
            RTC_ITEM_HEIGHT = 99;
            MAIN_ICON_X = 82;
            MAIN_ICON_Y = 5;
            MAIN_ICON_SIDE_WIDTH = 80;
            
            TEMPERATURE_ICON_X = 47;
            TEMPERATURE_ICON_Y = 22;
            TEMPERATURE_TEXT_X = 103;
            TEMPERATURE_TEXT_Y = (int) (RTC_ITEM_HEIGHT - 41 - fontMetrix.height() - 1);
            TEMPERATURE_TEXT_WIDTH = 109;
            TEMPERATURE_TEXT_HEIGHT = 35;
            FAN_ICON_X = 146;
            FAN_ICON_Y_OFFSET = 4;
        }
        
        // Each image holds several frames: for the temperature icons paint uses frame 0 when idle,
        // frame 1 while heating or cooling is active, and frame 2 on the fan item.
        TEMPERATURE_ICON_HEATING = KSkinManager.getImage("03", "162");
        TEMPERATURE_ICON_COOLING = KSkinManager.getImage("03", "163");
        FAN_ICON = KSkinManager.getImage("03", "080");
        AUTO_FAN_ICON = KSkinManager.getImage("03", "167");
        teperatureTextBounds = new QRectF(TEMPERATURE_TEXT_X,TEMPERATURE_TEXT_Y, TEMPERATURE_TEXT_WIDTH, TEMPERATURE_TEXT_HEIGHT);
        // fan text lies between the temperature icon and the fan icon
        fanTextBounds = new QRectF(TEMPERATURE_ICON_X + TEMPERATURE_ICON_HEATING.getWidth(), TEMPERATURE_TEXT_Y, FAN_ICON_X - (TEMPERATURE_ICON_X + TEMPERATURE_ICON_HEATING.getWidth()), TEMPERATURE_TEXT_HEIGHT);
    }
                    
    @Override
	public void installDefaults(final KComponent component) {
		super.installDefaults(component);
		// Places the item at the origin with the fixed item size, 191 by 70 on a 9-inch screen and
		// 244 by 99 otherwise.
		final KRTC2ControlFrame.KRTC2ControlFrameItem switchItem = (KRTC2ControlFrame.KRTC2ControlFrameItem) component;
		((KScrollableComponent) switchItem).setBounds(0, 0, RTC_CF_WIDTH, RTC_ITEM_HEIGHT);
	}

    @Override
    public void paint(QPainter painter, KComponent component){
        final KRTC2ControlFrame.KRTC2ControlFrameItem switchItem = (KRTC2ControlFrame.KRTC2ControlFrameItem) component;
        KRTC2ControlFrame switchControl = switchItem.getControl();
        // item type 3 is the temperature item, 4 the fan item
        boolean isTemperatureItem = switchItem.getItemType() == 3;
        boolean isFanItem = switchItem.getItemType() == 4;
        if (isTemperatureItem){
        	// Active cooling is checked first, so it wins if heating is also reported active; with
        	// neither active, frame 0 of the cooling or heating icon is chosen by the control's
        	// cooling mode.
        	if(switchControl.isActiveCooling()){
        	    painter.drawPixmap(TEMPERATURE_ICON_X, TEMPERATURE_ICON_Y, TEMPERATURE_ICON_COOLING.getFrame(1));
        	}else if(switchControl.isActiveHeating()){
        	    painter.drawPixmap(TEMPERATURE_ICON_X, TEMPERATURE_ICON_Y, TEMPERATURE_ICON_HEATING.getFrame(1));
        	}else{
        		painter.drawPixmap(TEMPERATURE_ICON_X, TEMPERATURE_ICON_Y, switchControl.isCooling() ? TEMPERATURE_ICON_COOLING.getFrame(0) : TEMPERATURE_ICON_HEATING.getFrame(0));
        	}
        	paintText(painter, switchControl, true);
        } else if (isFanItem){
        	painter.drawPixmap(TEMPERATURE_ICON_X, TEMPERATURE_ICON_Y, switchControl.isCooling() ? TEMPERATURE_ICON_COOLING.getFrame(2) : TEMPERATURE_ICON_HEATING.getFrame(2));
        	paintText(painter, switchControl, false);
        	// The fan icon shares the temperature icon's row, moved down by the small offset of 2
        	// or 4 pixels.
        	painter.drawPixmap(FAN_ICON_X, TEMPERATURE_ICON_Y + FAN_ICON_Y_OFFSET, FAN_ICON.getFrame(0));
        } else {
            // Any other item type draws its mode icon scaled into a square of 60 or 80 pixels.
            painter.drawPixmap(MAIN_ICON_X, MAIN_ICON_Y, MAIN_ICON_SIDE_WIDTH, MAIN_ICON_SIDE_WIDTH, switchItem.getModeIcon());
        }
    }

    public void paintText(final QPainter painter, KRTC2ControlFrame control, boolean isTemperatureText) {
        final String text = isTemperatureText ? control.getTemperatureText() :  control.getFanText();
        // A null text draws nothing, not even the auto icon.
        if (text != null) {
            painter.setPen(FOREGROUND_ACTIVE);
            painter.setFont(FONT);
        	if (isTemperatureText){
                    // Text is bottom-aligned and horizontally centred in its rectangle.
                    painter.drawText(teperatureTextBounds, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_HCENTER, text);
        	}
        	else
        	{
        	    // The fan text "auto" is replaced by frame 1 of the auto fan icon, centred in the
        	    // fan rectangle: a 51-pixel-wide rectangle and a 31-pixel-wide image give a left
        	    // offset of 10.
        	    if("auto".equals(text))
        	    {
        	        QPixmap autoImage = AUTO_FAN_ICON.getFrame(1);
    		    	painter.drawPixmap((int)(fanTextBounds.x() + (fanTextBounds.width() - autoImage.width()) / 2), (int)(fanTextBounds.y() + (fanTextBounds.height() - autoImage.height()) / 2), autoImage);
        	    }
        	    else
        	    {        	    
        	        painter.drawText(fanTextBounds, KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_HCENTER, text);
        	    }        	    
        	}
        } 
    }
}
