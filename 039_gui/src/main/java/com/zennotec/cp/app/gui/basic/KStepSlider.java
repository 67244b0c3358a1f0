/*
 * Slider with whole-number steps. The range starts at 0 to steps with extent 1, so the model snaps
 * every value to an integer. It installs a KStepSliderUI in the inherited UI field and holds the
 * plus, minus and per-value images that its getters return. Button actions are forwarded to the
 * listeners with the action type given.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KStepSliderUI;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

public class KStepSlider
        extends KSlider {

    /** a csuszka felbontasa */
    protected int steps = 0;
    
    private QPixmap plusImage;
    private QPixmap plusDisabledImage;
    private QPixmap minusImage;
    private QPixmap minusDisabledImage;
    
    private QPixmap[] valueImages;
    private QPixmap[] disabledValueImages;
    
    
    public KStepSlider() {
        // Default is value 0 and range 0 to 3.
        this(0, 3);
    }
    
    public KStepSlider(int steps) {
        this(0, steps);
    }
    
    public KStepSlider(int initialValue, int steps) {
        // Extent 1 makes the model round values to whole steps, so 1.6 becomes 2.
        super(initialValue, 1, 0, steps);
        this.steps = steps;
    }
    
    protected void release() {
        plusImage = null;
        plusDisabledImage = null;
        minusImage = null;
        minusDisabledImage = null;       
        valueImages = null;
        disabledValueImages = null;
        // Image references are dropped before the superclass releases the model.
        super.release();
    }
    
    public int getSteps() 
    {
        return steps;
    }
    
    
    public void setRange(int min, int max) 
    {
        super.setRange(min, max);
        // Only this int overload keeps steps in line: a range of 2 to 7 gives 5.
        this.steps = max - min;       
    }
    
    public KComponentUI getComponentUI() {
        if (super.kSliderUI == null) {
                // Stored in the inherited field so that KSlider's mouse handling and thumb bounds
                // use the step UI.
                super.kSliderUI = new KStepSliderUI();
        }
        return super.kSliderUI;
    }
    
    // listeners

    public void actionButtonReleased(int actionType) {
        fireReleasedShortListeners(actionType);
    }
    
    public void actionButtonLongPress(int actionType) {
        fireLongPressListeners(actionType);
    }
    
    public QPixmap getPlusImage() 
    {
        return plusImage;
    }
    
    public void setPlusImage(QPixmap plusImage) 
    {
        this.plusImage = plusImage;
    }
    
    public QPixmap getPlusDisabledImage() 
    {
        return plusDisabledImage;
    }
    
    
    public void setPlusDisabledImage(QPixmap plusDisabledImage) 
    {
        this.plusDisabledImage = plusDisabledImage;
    }
    
    public QPixmap getMinusImage() 
    {
        return minusImage;
    }
    
    
    public void setMinusImage(QPixmap minusImage) 
    {
        this.minusImage = minusImage;
    }
    
    public QPixmap getMinusDisabledImage() {
        return minusDisabledImage;
    }
    
    public void setMinusDisabledImage(QPixmap minusDisabledImage) {
        this.minusDisabledImage = minusDisabledImage;
    }
    
    public void setValueImages(QPixmap[] valueImages) {
        // Exactly nine images are required; getValueImage indexes them by value, so values 0 to 8
        // map to them.
        if (valueImages == null || valueImages.length != 9) {
            throw new IllegalArgumentException();
        }
        this.valueImages = valueImages;
    }
    
    public void setDisabledValueImages(QPixmap[] valueImages) {
        if (valueImages == null || valueImages.length != 9) {
            throw new IllegalArgumentException();
        }
        this.disabledValueImages = valueImages;
    }  
    
    public QPixmap getValueImage() 
    {
        QPixmap[] images = valueImages;
        // The disabled set is used only when the slider is disabled and that set was given;
        // otherwise the normal set is used.
        if (!((QGraphicsItem) this).isEnabled() && disabledValueImages != null) {
            images = disabledValueImages;
        }
        // The value is truncated to an index, so value 3 picks the fourth image.
        return images[(int) getValue()];
    }
    
    public QRect getPlusButtonRect() 
    {
        // Relies on getComponentUI having created the UI.
        return ((KStepSliderUI) super.kSliderUI).getPlusButtonRect();
    }
    
    
    public QRect getMinusButtonRect() 
    {
        return ((KStepSliderUI) super.kSliderUI).getMinusButtonRect();
    }    
    
}
