/*
 * Paints a stepped slider whose track is split into steps + 1 equal sections. The current value's
 * section shows the value image, its neighbours show minus and plus icons, and separator lines
 * mark every section edge. The base class still lays out the track and thumb on each paint, but
 * its thumb, function line and fill drawing are switched off here, and its mouse handling is
 * replaced without calling super. A press on either side of the value section picks plus or minus:
 * a quick release sends one button action, while holding past LONG_PRESS_TIMEOUT starts a
 * repeating step timer that sends long-press actions. Repetition ends on release, when the pointer
 * crosses to the opposite side, or when a repaint finds the pointer inside the value section;
 * mouseEvent is shared by mouse handlers, paint and timer ticks under eventsLock.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KStepSlider;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KBounds;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KStepSliderUI extends KSliderUI {
    /**
     * Long button press timeout. Time in milliseconds to perform long press.
     */
    public static final int LONG_PRESS_TIMEOUT = Integer.getInteger("bje.cp.button.longpress.timeout", 1000);
    /**
     * Zero insets make the track cover the whole component, unlike the thumb-width margins of the
     * base slider.
     */
    protected final KInsets STEP_SLIDER_INSETS = new KInsets(0, 0, 0, 0);
    private final QFont FONT = KSkinManager.getFont("StepSlider", "Font");
    private final QColor FOREGROUND = KSkinManager.getColor("StepSlider", "Foreground");
    private final QColor DISABLED_FOREGROUND = KSkinManager.getColor("Defaults", "Disabled foreground");
    private KStepSlider stepSlider;
    /**
     * Integer value last used to lay out the sections; it starts at -1, so the first paint lays
     * out the sections for any non-negative value.
     */
    private int currentValue = -1;
    private QRect plusActiveArea = new QRect();
    private QRect minusActiveArea = new QRect();
    private QRect plusIconArea = new QRect();
    private QRect minusIconArea = new QRect();
    private QRect valueArea = new QRect();
    /**
     * 1 for plus, 0 for minus, and -1 when the press hit neither active area; the step slider's
     * button actions receive this same number.
     */
    private int eventType;
    /**
     * Mouse event
     */
    private KMouseEvent mouseEvent;
    /**
     * Set by the first timer tick so that the release does not also send a short-press action.
     */
    private boolean isLongPress;
    private final Object eventsLock = new Object();
    private QTimer longPressTimer;
    private QTimer stepTimer;

    @Override
    public void installDefaults(KComponent comp) {
        super.installDefaults(comp);
        stepSlider = (KStepSlider) comp;
        KMultipartImage plusImages = KSkinManager.getImage("03", "050");
        stepSlider.setPlusImage(plusImages.getFrame(0));
        stepSlider.setPlusDisabledImage(plusImages.getFrame(2));
        KMultipartImage minusImages = KSkinManager.getImage("03", "051");
        stepSlider.setMinusImage(minusImages.getFrame(0));
        stepSlider.setMinusDisabledImage(minusImages.getFrame(2));
    }

    @Override
    public void paint(QPainter painter, KComponent component) {
        super.paint(painter, component);
        // Section rectangles are recomputed only when the integer value changes.
        if (currentValue != (int) stepSlider.getValue()) {
            currentValue = (int) stepSlider.getValue();
            calculateButtonsPositions();
        }
        paintButtons(painter);
        paintValue(painter);
        synchronized (eventsLock) {
            if (mouseEvent != null) {
                if (valueArea.contains(mouseEvent.x, mouseEvent.y)) {
                    // A pointer inside the value section means the repeated stepping has brought
                    // the value to where the user is holding, so repetition stops.
                    stopTimers();
                }
            }
        }
    }//end paint()

    private void calculateButtonsPositions() {
        boolean isRTL = slider.isRTL();
        // Right-to-left counts sections from the right, so value 1 with maximum 4 uses section 3.
        int value = isRTL ? (int) stepSlider.getMaximum() - currentValue : currentValue;
        // getSectionRect returns null past either end, so at the minimum or maximum one icon area
        // is null and painting skips it.
        minusIconArea = getSectionRect(value + (!isRTL ? -1 : 1));
        valueArea = getSectionRect(value);
        plusIconArea = getSectionRect(value + (isRTL ? -1 : 1));
        minusActiveArea = getActiveArea(true);
        plusActiveArea = getActiveArea(false);
    }

    /**
     * flag selects the area right of the value section, which is plus for left-to-right and minus
     * for right-to-left; for example, a 300-wide track with 60-pixel sections and the value
     * section at 120 gives x 180 width 120 on the right and x 0 width 120 on the left.
     */
    private QRect getActiveArea(boolean isMinus) {
        boolean isRTL = slider.isRTL();
        boolean flag = isMinus ? isRTL : !isRTL;
        int trackLength = trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right);
        return new QRect(flag ? valueArea.x() + valueArea.width() : trackRect.x, trackRect.y,
                flag ? trackLength - (valueArea.x() + valueArea.width()) : valueArea.x(), trackRect.height);
    }

    /**
     * partLength is rounded, so the sections can sum to a little more or less than the track; for
     * example, 300 pixels and 7 sections give 43 each, 301 in all.
     */
    private QRect getSectionRect(int number) {
        if (number < 0 || number > (int) stepSlider.getMaximum()) {
            return null;
        }
        int steps = stepSlider.getSteps() + 1;
        int trackLength = trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right);
        int partLength = (int) Math.round((double) trackLength / (double) steps);
        return new QRect(trackRect.x + (number * partLength), trackRect.y, partLength, trackRect.height);
    }

    /**
     * A disabled slider draws no icons, and each icon is centred in its neighbour section.
     */
    public void paintButtons(QPainter painter) {
        if (!slider.isEnabled()) {
            return;
        }
        if (plusIconArea != null) {
            QPixmap plusImage = slider.isEnabled() ? stepSlider.getPlusImage() : stepSlider.getPlusDisabledImage();
            if (plusImage != null) {
                painter.drawPixmap(plusIconArea.x() + (plusIconArea.width() - plusImage.width()) / 2, plusIconArea.y() + (plusIconArea.height() - plusImage.height()) / 2, plusImage);
                KUtils.refQObject(plusImage);
            }
        }
        if (minusIconArea != null) {
            QPixmap minusImage = slider.isEnabled() ? stepSlider.getMinusImage() : stepSlider.getMinusDisabledImage();
            if (minusImage != null) {
                painter.drawPixmap(minusIconArea.x() + (minusIconArea.width() - minusImage.width()) / 2, minusIconArea.y() + (minusIconArea.height() - minusImage.height()) / 2, minusImage);
            }
            KUtils.refQObject(minusImage);
        }
    }

    /**
     * The value section gets the base slider's fill colour, and the step slider's value image is
     * centred on top at its own size.
     */
    public void paintValue(QPainter painter) {
        painter.setFont(FONT);
        painter.setPen(slider.isEnabled() ? FOREGROUND : DISABLED_FOREGROUND);
        painter.fillRect(valueArea, FILLED_SLIDER_AREA);
        QPixmap valueImage = stepSlider.getValueImage();
        int x = valueArea.x() + (valueArea.width() - valueImage.width()) / 2;
        int y = valueArea.y() + (valueArea.height() - valueImage.height()) / 2;
        int w = valueImage.width();
        int h = valueImage.height();
        painter.drawPixmap(x, y, w, h, valueImage);
        KUtils.refQObject(valueImage);
    }

    @Override
    public void paintThumb(QPainter painter) {
        //Disable paint thumb
    }

    @Override
    protected void paintFunctionLine(QPainter painter) {
        //Disable paint function line
    }

    @Override
    protected void calculateTrackRect() {
        trackRect = new KBounds(STEP_SLIDER_INSETS.left, STEP_SLIDER_INSETS.top,
                (int) Math.round(slider.getWidth() - STEP_SLIDER_INSETS.left
                        - STEP_SLIDER_INSETS.right),
                (int) Math.round(slider.getHeight() - STEP_SLIDER_INSETS.top
                        - STEP_SLIDER_INSETS.bottom));
    }

    @Override
    protected void paintSeparators(QPainter painter) {
        // Draws a two-pixel line pair, full track height, at the left edge of each of the steps +
        // 1 sections; for example, 4 steps on 300 pixels gives lines at 0, 60, 120, 180 and 240.
        int steps = stepSlider.getSteps() + 1;
        int trackLength = trackRect.width - (SLIDER_AREA_INSETS.left + SLIDER_AREA_INSETS.right);
        int partLength = (int) Math.round((double) trackLength / (double) steps);
        int begin = 0, end = steps;
        for (int i = begin; i < end; i++) {
            painter.setPen(SEPARATOR_LEFT);
            painter.drawLine(trackRect.x + (i * partLength), trackRect.y, trackRect.x + (i * partLength),
                    trackRect.y + trackRect.height - 1);
            painter.setPen(SEPARATOR_RIGHT);
            painter.drawLine(trackRect.x + (i * partLength) + 1, trackRect.y,
                    trackRect.x + (i * partLength) + 1, trackRect.y + trackRect.height - 1);
        }
    }

    @Override
    protected void paintSliderArea(QPainter painter, int separator) {
        //Disable paint slider area
    }

    @Override
    public void mousePressed(KMouseEvent e) {
        synchronized (eventsLock) {
            // Stored under the lock because paint and timer ticks read the latest pointer
            // position.
            mouseEvent = e;
        }
        isLongPress = false;
        // Plus is tested first; the active areas stop at the value section's edges, so a press on
        // it or outside both areas sets -1 and arms no timer.
        if (plusActiveArea.contains(e.x, e.y)) {
            eventType = 1;
        } else if (minusActiveArea.contains(e.x, e.y)) {
            eventType = 0;
        } else {
            eventType = -1;
            return;
        }
        addLongPressTimer();
    }

    @Override
    public void mouseDragged(KMouseEvent e) {
        synchronized (eventsLock) {
            mouseEvent = e;
        }
    }

    @Override
    public void mouseReleased(KMouseEvent e) {
        // A short press sends one action for the chosen button; after a long press the repeated
        // actions have already been sent.
        if (eventType != -1 && !isLongPress) {
            stepSlider.actionButtonReleased(eventType);
        }
        stopTimers();
        synchronized (eventsLock) {
            mouseEvent = null;
        }
    }

    /**
     * The single-shot timer is created once and restarted on each press, and after
     * LONG_PRESS_TIMEOUT milliseconds it calls longPressed.
     */
    private void addLongPressTimer() {
        if (longPressTimer == null) {
            longPressTimer = new QTimer();
            longPressTimer.timeout.connect(this, "longPressed()");
            longPressTimer.setInterval(LONG_PRESS_TIMEOUT);
            longPressTimer.setSingleShot(true);
        }
        longPressTimer.start();
    }

    /**
     * Runs once from longPressed and then on each tick of the step timer.
     */
    public void timeout() {
    	try {
	        isLongPress = true;
	        synchronized (eventsLock) {
	            // Moving the pointer into the opposite active area stops the repetition without
	            // sending an action.
	            if ((eventType == 0) && plusActiveArea.contains(mouseEvent.x, mouseEvent.y)) {
	                stepTimer.stop();
	                return;
	            } else if ((eventType == 1) && minusActiveArea.contains(mouseEvent.x, mouseEvent.y)) {
	                stepTimer.stop();
	                return;
	            }
	            valueArea.contains(mouseEvent.x, mouseEvent.y);
	        }
	        // Otherwise one long-press action is sent per tick, even when the pointer has left
	        // both areas.
	        stepSlider.actionButtonLongPress(eventType);
    	} catch (Exception e) {
			Logger.error("Exception in timer timeout!", e);
			if(KUtils.isDebugOn()){
				e.printStackTrace();
			}
		}
    }

    /**
     * Starts the repeating timer first, then sends the first long-press action at once rather than
     * after one interval.
     */
    public void longPressed() {
    	try {
	        addStepTimer();
	        timeout();
    	} catch (Exception e) {
			Logger.error("Exception in timer timeout!", e);
			if(KUtils.isDebugOn()){
				e.printStackTrace();
			}
		}
    }

    private void addStepTimer() {
        if (stepTimer == null) {
            stepTimer = new QTimer();
            stepTimer.timeout.connect(this, "timeout()");
            // A step time of zero or less falls back to LONG_PRESS_TIMEOUT, which comes from a
            // system property read by Integer.getInteger with 1000 as the default; the interval is
            // fixed when the timer is first created.
            int interval = slider.getStepTime();
            if (interval <= 0) {
                interval = LONG_PRESS_TIMEOUT;
            }
            stepTimer.setInterval(interval);
            stepTimer.setSingleShot(false);
        }
        stepTimer.start();
    }

    /**
     * Either timer may still be null when no long press has happened yet.
     */
    private void stopTimers() {
        if (longPressTimer != null) {
            longPressTimer.stop();
        }
        if (stepTimer != null) {
            stepTimer.stop();
        }
    }

    /**
     * Returns the stored rectangle itself, or null when that neighbour section lies outside the
     * range.
     */
    public QRect getPlusButtonRect() {
        return plusIconArea;
    }

    public QRect getMinusButtonRect() {
        return minusIconArea;
    }

}//end KStepSliderUI
