/*
 * Shows the outdoor data-point temperature with a °C or °F icon. Static helpers build the layout
 * that both temperature plugins share, an icon label above a text label inside a
 * TemperatureButton, and turn click forwarding to a room-temperature target on or off.
 */
package com.zennotec.cp.app.settings.impl.temperature;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.TemperaturePlugin;
import com.zennotec.cp.app.gui.basic.ClickLabel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.control.KRoomTemperatureStatus;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

public class OutdoorTemperature implements TemperaturePlugin {
    
    /**
     * The icon fills the top 22 pixels and the text the 22 below it, within the 82 by 45 bounds
     * ExtendedTemperature gives each plugin.
     */
    private static final int ICON_X = 9, ICON_Y = 0, ICON_WIDTH = 64, ICON_HEIGHT = 22;
    private static final int TEXT_X = 10, TEXT_Y = 22, TEXT_WIDTH = 62, TEXT_HEIGHT = 22;
    
    private TemperatureButton button;
    private KLabel label;
    private KLabel imageLabel;
    private Image imageC;
    private Image imageF;
    
    public OutdoorTemperature() {
        this.label = createLabel();
        this.imageLabel = createImageLabel();
        this.button = createButton(label, imageLabel);
        
        imageC = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", "CP_SB_RTC_outtemp_c");
        imageF = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_20", "CP_SB_RTC_outtemp_f");
    }
    
    public void setRedirectToComponent(KRoomTemperatureStatus rtc) {
        setRedirectToComponent(rtc, label, imageLabel, button);
    }

    public static KLabel createLabel() {
        KLabel label = new ClickLabel(null);
        // The text colour comes from the status-bar look-and-feel, so it follows the loaded skin.
        Color foreground = LookAndFeel.getLFColor("StatusBar", "Text Color");
        label.setForeground(foreground);
        label.setBounds(TEXT_X, TEXT_Y, TEXT_WIDTH, TEXT_HEIGHT);
        return label;
    }
    
    public static KLabel createImageLabel() {
        KLabel imageLabel = new ClickLabel(null);
        imageLabel.setBounds(ICON_X, ICON_Y, ICON_WIDTH, ICON_HEIGHT);
        return imageLabel;
    }
    
    public static TemperatureButton createButton(KLabel label, KLabel imageLabel) {
        TemperatureButton button = new TemperatureButton();
        button.add(imageLabel);
        button.add(label);
        return button;
    }
    
    /**
     * With a target, both labels pass their input to the button, which forwards it to rtc. With
     * null, the labels stop redirecting and the button drops events.
     */
    public static void setRedirectToComponent(KRoomTemperatureStatus rtc, KLabel label, KLabel imageLabel, TemperatureButton button) {
        if (rtc == null) {
            label.setRedirectInput(null);
            imageLabel.setRedirectInput(null);
        } else {
            label.setRedirectInput(button);
            imageLabel.setRedirectInput(button);
        }
        button.setRedirectToComponent(rtc);
    }
    
    /**
     * Type 3 keeps this plugin apart from the type 1 redirect target and the type 2 indoor plugin.
     */
    public int getType() {
        return 3;
    }

    public PComponent getComponent() {
        return button;
    }

    public void dispose() {
        // Click forwarding is unhooked before the button is disposed.
        setRedirectToComponent(null, label, imageLabel, button);
        button.dispose();
        
        label = null;
        imageLabel = null;
        button = null;
    }

    public void setTemperature(ApplicationWrapper wrapper, boolean isF) {
        Object dpValue = wrapper.getDataPointValue(ExtendedTemperature.DP_OUTDOOR);

        String tempText;
        // No data-point value shows the placeholder; otherwise the value must be a Double and is
        // formatted in the chosen unit.
        if (dpValue == null) {
            tempText = ExtendedTemperature.getTemperature(ExtendedTemperature.DEFAULT_TEMP, isF);
        } else {
            double temp = ((Double)dpValue).doubleValue();
            tempText = ExtendedTemperature.getTemperature(temp, isF);
        }
        imageLabel.setIcon(isF ? imageF : imageC);
        label.setText(tempText);
    }

}
