package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KTemperatureSliderUI;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title: KTemperatureSlider Class
 * </p>
 * <p>
 * Description: Temperature slider component with heating and cooling thumbs.
 * </p>
 * 
 */
public class KTemperatureSlider extends KComponent implements Clickable {

    // Temperature Units
    public static final String DEGREE_C = "\u00B0C";
    public static final String DEGREE_F = "\u00B0F";
    public static final String DEGREE_K = "\u00B0K";

    // Events
    public static final int HEATING_CHANGE_EVENT = 1 << 1;
    public static final int COOLING_CHANGE_EVENT = 1 << 2;

    // The minimum temperature interval.
    private static final double MIN_TEMPERATURE_INTERVAL = Double.parseDouble(System.getProperty("bje.cp.temperature.distance", "1"));
    private static final double TEMPERATURE_STEP = 0.1;
    private static final double SLIDER_STEP = 0.5;
    private final double THUMB_X_ORIGIN;

    private final QRectF heatingThumbBounds;
    private final QRectF coolingThumbBounds;

    private double minTemperature = 0;
    private double maxTemperature = 0;
    private double temperatureStep;
    private double sliderStep;

    private double currentTemperature = 0;

    private double heatingTemperature = 0;
    private double coolingTemperature = 0;

    private double maxHeating;
    private double minCooling;

    private boolean moveHeating = false;
    private boolean moveCooling = false;
    private boolean isMouseEvent = false;

    private String degreeType; // Celsius/Fahrenheit

    private double sliderScaleFactor = 0.0; // Scale Factor used to determine
    // the
    // position of all thumbs.
    private double minSPDistance = 0.0; // Minimun Set Point distance in pixels
    private double deadzoneTemperature; // The minimum temperature interval

    private double currentTemperaturePos = 0;

    private double heatingTemperaturePos = 0; // Cached Heating TemperaturePos
    private double coolingTemperaturePos = 0; // Cached Cooling TemperaturePos

    private String currentTemperatureText;
    private String currentTemperatureTextCustom;
    private String heatingTemperatureText;
    private String coolingTemperatureText;
    private String heatingTemperatureTextCustom;
    private String coolingTemperatureTextCustom;

    private List changeListeners; // A list of all attached change listeners

    private double heatingEventPos = 0; // Cache for firing events.
    private double coolingEventPos = 0; // Cache for firing events.

    /*
     * If the slider is on the left of the current temperature, the heating
     * thumb is active and the slider bar is hot; otherwise, it's inactive. The
     * rule is same for cooling thumb.
     */
    private boolean activeHeating;
    private boolean activeCooling;

    /*
     * We need a separate flag to indicate if the heating/cooling thumbs are
     * enabled or not due to the use of the flags above to control the rendering
     * of the hot/cold bars.
     */
    private boolean enabledHeating;
    private boolean enabledCooling;

    private double lastHeatingTemperature;
    private double lastCoolingTemperature;

    // A flag to control if temperatures values must be visible or not.
    private boolean isVisibleTemperature;
    private KTemperatureSliderUI uiComp;
    private boolean ecoMode;
    private boolean isMoving;
    private boolean unknownTemperature;

    /**
     * Constructs a temperature slider with the specifiied temperature range.
     * 
     * @param minTemperature
     * @param maxTemperature
     */
    public KTemperatureSlider( final double minTemperature,
            final double maxTemperature ) {

        // Equal bounds are allowed. The scale factor then falls back to 1.0 instead of dividing by
        // zero.
        if ( minTemperature > maxTemperature ) {

            throw new IllegalArgumentException(
                    "Temperature range is not correct.");
        }

        THUMB_X_ORIGIN = (uiComp.SLIDER_X - uiComp.SLIDER_THUMB_WIDTH / 2);

        this.degreeType = DEGREE_C; // Degree Celsius is the default unit
        // temperature

        this.temperatureStep = TEMPERATURE_STEP;
        this.sliderStep = SLIDER_STEP;

        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;

        this.maxHeating = maxTemperature;
        this.minCooling = minTemperature;

        // These starting values are only what the setters compare against. A later set to -1.0 is
        // skipped as "no change" until the thumb has been moved elsewhere.
        this.heatingTemperature = -1.0;
        this.coolingTemperature = -1.0;

        this.enabledHeating = true;
        this.enabledCooling = true;

        // This is pixels per degree. For example, a width of 200 over a range of 10 to 30 gives 10
        // px per degree. A zero-width range uses 1.0 so the division never runs on zero.
        this.sliderScaleFactor = (maxTemperature == minTemperature ? 1.0
                : uiComp.SLIDER_WIDTH / (maxTemperature - minTemperature));

        this.deadzoneTemperature = MIN_TEMPERATURE_INTERVAL;

        // The deadzone is converted to pixels with the current scale. With a deadzone of 1 and 10
        // px per degree, the thumbs must stay 10 px apart. This value must be recomputed whenever
        // either the range or the deadzone changes.
        this.minSPDistance = this.deadzoneTemperature * this.sliderScaleFactor;

        // The heating thumb starts at the left end of the bar and the cooling thumb at the right
        // end. Both are later moved only through moveLeft, so their width, height and y never
        // change.
        this.heatingThumbBounds = new QRectF(
                (THUMB_X_ORIGIN),
                uiComp.SLIDER_THUMB_Y,
                uiComp.SLIDER_THUMB_WIDTH,
                uiComp.SLIDER_THUMB_HEIGHT);

        this.coolingThumbBounds = new QRectF(
                (THUMB_X_ORIGIN + uiComp.SLIDER_WIDTH),
                uiComp.SLIDER_THUMB_Y,
                uiComp.SLIDER_THUMB_WIDTH,
                uiComp.SLIDER_THUMB_HEIGHT);

        this.isVisibleTemperature = true; // By default, we show temperatures

    }

    /**
     * Returns the UI Component Class.
     * 
     * @return
     */
    public KComponentUI getComponentUI() {

        if ( uiComp == null ) {

            uiComp = new KTemperatureSliderUI();
        }

        return uiComp;
    }

    /**
     * Returns the minimum temperature value.
     * 
     * @return
     */
    public double getMinTemperature() {

        return this.minTemperature;
    }

    /**
     * Returns the maximum temperature value.
     * 
     * @return
     */
    public double getMaxTemperature() {

        return this.maxTemperature;
    }

    /**
     * Sets the minimum temperature value.
     * 
     * @param minTemperature
     */
    public void setMinTemperature( final double minTemperature ) {

        if ( this.minTemperature != minTemperature ) {

            this.minTemperature = minTemperature;

            this.minCooling = minTemperature;

            // minCooling is reset to the new minimum, so any custom minimum cooling set earlier is
            // lost. The same applies to maxHeating in the max and range setters.
            this.sliderScaleFactor = (this.maxTemperature == this.minTemperature ? 1.0
                    : uiComp.SLIDER_WIDTH
                            / (this.maxTemperature - this.minTemperature));

            this.minSPDistance = this.deadzoneTemperature
                    * this.sliderScaleFactor;

            repaint();
        }
    }

    /**
     * Sets the maximum temperature value.
     * 
     * @param maxTemperature
     */
    public void setMaxTemperature( final double maxTemperature ) {

        if ( this.maxTemperature != maxTemperature ) {

            this.maxTemperature = maxTemperature;

            this.maxHeating = maxTemperature;

            this.sliderScaleFactor = (maxTemperature == minTemperature ? 1.0
                    : uiComp.SLIDER_WIDTH / (maxTemperature - minTemperature));

            this.minSPDistance = this.deadzoneTemperature
                    * this.sliderScaleFactor;

            repaint();
        }
    }

    /**
     * Sets Temperature range min - max.
     * 
     * @param min
     * @param max
     */
    public void setTemperatureRange( final double min, final double max ) {

        if ( min > max ) {

            throw new IllegalArgumentException(
                    "Temperature range is not correct.");
        }

        // Unlike the single-bound setters, this always recomputes and repaints, even when the
        // values are unchanged. Thumb positions are not recomputed here; they move on the next
        // update.
        this.minTemperature = min;
        this.maxTemperature = max;

        this.maxHeating = max;
        this.minCooling = min;

        this.sliderScaleFactor = (max == min ? 1.0 : uiComp.SLIDER_WIDTH
                / (max - min));

        this.minSPDistance = this.deadzoneTemperature * this.sliderScaleFactor;

        repaint();

    }

    /**
     * Returns the minimum temperature interval.
     * 
     * @return
     */
    public double getDeadzoneTemperature() {

        return this.deadzoneTemperature;
    }

    /**
     * Sets the minimum temperature interval.
     * 
     * @param deadzoneTemperature
     */
    public void setDeadzoneTemperature( final double deadzoneTemperature ) {

        if ( this.deadzoneTemperature != deadzoneTemperature ) {

            this.deadzoneTemperature = deadzoneTemperature;
            // This has no repaint. The new pixel distance shows only after the next redraw.
            this.minSPDistance = deadzoneTemperature * this.sliderScaleFactor;
        }
    }

    /**
     * Returns the sliding step value.
     * 
     * @return the step.
     */
    public double getSliderStep() {

        return this.sliderStep;
    }

    /**
     * Sets the sliding step value.
     * 
     * @param step
     */
    public void setSliderStep( double step ) {

        // must be two decimal places
        step = (double) ( (int) (step * 100) ) / 100;

        // The step may not exceed the deadzone. A larger step could snap a thumb past the minimum
        // heating and cooling gap.
        if ( step <= 0 || step > this.deadzoneTemperature ) {

            throw new IllegalArgumentException(
                    "Invalid step value (step <= 0 or step > DEADZONE_SPACE).");
        }

        this.sliderStep = step;
    }

    /**
     * @return the current temperature step.
     */
    public double getTemperatureStep() {

        return this.temperatureStep;
    }

    /**
     * Sets the temperature step value.
     * 
     * @param step
     */
    public void setTemperatureStep( double step ) {

        // must be two decimal places
        step = (double) ( (int) (step * 100) ) / 100;

        if ( step <= 0 || step > this.deadzoneTemperature ) {

            throw new IllegalArgumentException(
                    "Invalid step value (step <= 0 or step > DEADZONE_SPACE).");
        }

        this.temperatureStep = step;
    }

    /**
     * @return current temperature value.
     */
    public double getCurrentTemperature() {

        return this.currentTemperature;
    }

    /**
     * Sets a new current temperature value.
     * 
     * @param temperature
     */
    public void setCurrentTemperature( double temperature ) {
        
        // Float.MIN_VALUE marks an unknown temperature
        unknownTemperature = (temperature == Float.MIN_VALUE);
        
        // An unknown reading is drawn at the minimum temperature, and neither bar is shown as
        // active.
        if (unknownTemperature) {
            temperature = minTemperature;
            activeHeating = false;
            activeCooling = false;
        }

        // Check if the current temperature value is in the step by step sliding
        int temp = (int) ( temperature * 100 );
        // A step truncated below 0.01 would make steps zero and the % throw. The step setters
        // reject that case.
        final int steps = (int) ( this.temperatureStep * 100 );
        final int diff = temp % steps;

        if ( diff != 0 ) {

            temp += steps - diff;
        }

        temperature = temp / 100.0;

        // Set this temperature
        this.currentTemperature = temperature;

        // Update the position
        this.currentTemperaturePos = ( (temperature - this.minTemperature) * this.sliderScaleFactor );

        // Update the value text
        this.currentTemperatureText = formatTemperatureText( temperature );

        // Heating is shown active only while the room is below the heating set point. Cooling is
        // shown active only while it is above the cooling set point. When the temperature is
        // unknown, the flags stay false as cleared above.
        if ( temperature >= this.heatingTemperature ) {

            this.activeHeating = false;
            
        } else {
        	if (!unknownTemperature) {
        		this.activeHeating = true;
        	}
        }

        if ( temperature <= this.coolingTemperature ) {

            this.activeCooling = false;
            
        } else {
        	if (!unknownTemperature) {
        		this.activeCooling = true;
        	}
        }

        repaint(); // Repaint the component to show the new value.
    }
    
    public boolean isUnknownTemperature() {
    	return unknownTemperature;
    }

    /**
     * @return the current temperature position.
     */
    public double getCurrentTemperaturePos() {

        return this.currentTemperaturePos;
    }

    /**
     * @return the formatted current temperature as text.
     */
    public String getCurrentTemperatureText() {

        if ( this.currentTemperatureTextCustom != null ) {

            return this.currentTemperatureTextCustom;

        } else {

            // Update the text first.
            if ( this.currentTemperatureText == null ) {

                this.currentTemperatureText = formatTemperatureText( getCurrentTemperature() );
            }

            return this.currentTemperatureText;
        }
    }

    /**
     * Sets a custom current temperature text.
     * 
     * @param text
     */
    public void setCurrentTemperatureText( final String text ) {

        this.currentTemperatureTextCustom = text;

        repaint(); // Repaint the component to show the new Text.
    }

    /**
     * @param temperature
     * @return a formatted temperature text.
     */
    private String formatTemperatureText( final double temperature ) {

        StringBuffer str;
        // The value is truncated toward zero to one decimal place. For example, 7.86 gives " 7.8
        // °C" with a leading space for alignment, and -2.37 gives "-2.3 °C".
        final double rounded = (double) ( (int) (temperature * 10) ) / 10;

        // Negative temperatures get no alignment space
        if ( rounded < 0 ) {

            str = new StringBuffer().append(rounded).append(" ").append(
                    degreeType);

        } else {

            // Append one white space to align the temperature
            // value if it cotains one digit.
            str = new StringBuffer().append(
                    (rounded < 10 ? new StringBuffer().append(" ").append(
                            String.valueOf(rounded)) : String.valueOf(rounded)))
                    .append(" ").append(degreeType);
        }

        return str.toString();
    }

    /**
     * Sets the temperature scale type.
     * 
     * @param type
     */
    public void setDegreeType( final String type ) {

        this.degreeType = type;
    }

    /**
     * @return the current temperature scale or type.
     */
    public String isDegreeType() {

        return this.degreeType;
    }

    /**
     * Updates the heating temperature given a heatingTemperature value.
     * 
     * @param newHeatingTemperature
     * @param withinHandle
     * @return true if the new position is out of range, false otherwise.
     */
    private boolean updateHeatingPosition( double newHeatingTemperature,
            final boolean withinHandle ) {

        boolean isOutOfRange = false;

        this.heatingTemperature = newHeatingTemperature;

        // The integer part and fraction drive the snapping. If the fraction is above sliderStep,
        // the value moves to integer + step. If it is below, the value drops to the integer. If it
        // is equal, it is kept. For example, with a step of 0.5, 21.7 becomes 21.5 and 21.3
        // becomes 21.0. With a step of 0.3, 21.7 becomes 217 + 3 tenths, which is 22.0.
        int delta = (int) this.heatingTemperature;
        final double floatDelta = Math.abs( this.heatingTemperature - delta );

        if ( floatDelta > this.sliderStep ) {

            // The maximum difference is SLIDER_STEP .
            if ( this.sliderStep < 0.5 ) {

                delta = (int) ( this.heatingTemperature * 10 );
                // Negative values move away from zero, mirroring the positive case, because the
                // int cast truncates toward zero.
                this.heatingTemperature = (double) ( newHeatingTemperature < 0 ? ( delta - (int) ( this.sliderStep * 10 ) )
                        : ( delta + (int) ( this.sliderStep * 10 ) ) ) / 10;

            } else {

                this.heatingTemperature = ( newHeatingTemperature < 0 ? delta
                        - this.sliderStep
                        : delta + this.sliderStep );
            }

        } else if ( floatDelta < this.sliderStep ) {

            newHeatingTemperature = delta;
            this.heatingTemperature = newHeatingTemperature;
        }

        // Make sure the temperature is in the range.
        if ( this.heatingTemperature < this.minTemperature ) {

            this.heatingTemperature = this.minTemperature;
            isOutOfRange = true;

        } else if ( this.heatingTemperature > this.maxHeating ) {

            this.heatingTemperature = this.maxHeating;
            isOutOfRange = true;

        } else if ( this.heatingTemperature > this.maxTemperature ) {

            this.heatingTemperature = this.maxTemperature;
            isOutOfRange = true;
        }

        // Make sure the distance between the heating and cooling
        // is at least DEADZONE_SPACE.
        if ( !withinHandle && this.enabledCooling ) {

            // If the cooling thumb is too close, it is pushed up by the deadzone plus half a step,
            // so its own snapping lands at least a full deadzone away. For example, heating 22,
            // deadzone 1 and step 0.5 give 23.25, which cooling snaps to 23.0.
            if ( this.coolingTemperature - this.heatingTemperature < this.deadzoneTemperature ) {

                // We can eliminate the slider step weirdness that will not be
                // noticed
                // for both the heating and cooling thumbs.
                final double newTemperature = ( this.heatingTemperature < -this.deadzoneTemperature ? this.heatingTemperature
                        + this.deadzoneTemperature - this.sliderStep / 2.0
                        : this.heatingTemperature + this.deadzoneTemperature
                                + this.sliderStep / 2.0 );

                isOutOfRange = updateCoolingPosition(newTemperature, true);

                // If cooling hit its limit and could not move far enough, heating is pulled back
                // to keep the gap instead.
                if ( isOutOfRange ) {

                    this.heatingTemperature = this.coolingTemperature
                            - this.deadzoneTemperature;
                }
            }
        }

        // Update the temperature position
        this.heatingTemperaturePos = ( ( this.heatingTemperature - this.minTemperature ) * this.sliderScaleFactor );

        // During a drag, the event position keeps the raw pointer x, so the thumb follows the
        // mouse. It is only replaced by the snapped temperature position when clamping occurred or
        // when the thumb was pushed by the other one.
        if ( isOutOfRange || withinHandle ) {

            this.heatingEventPos = this.heatingTemperaturePos;
        }

        // Update the heating temperatue text
        this.heatingTemperatureText = formatTemperatureText( this.heatingTemperature );

        // Clip the position to the slider width.
        if ( this.heatingEventPos < 0 ) {

            this.heatingEventPos = 0;

        } else if ( this.heatingEventPos > uiComp.SLIDER_WIDTH ) {

            this.heatingEventPos = uiComp.SLIDER_WIDTH;
        }

        // Move heatingThumb.
        this.heatingThumbBounds
                .moveLeft(THUMB_X_ORIGIN + this.heatingEventPos);

        // Only one bar is drawn active at a time. Turning heating on clears cooling, but turning
        // heating off leaves cooling as it is.
        this.activeHeating = (!this.unknownTemperature && this.heatingTemperature > this.currentTemperature);

        if ( this.activeHeating ) {

            this.activeCooling = false;
        }

        if ( !withinHandle ) {

            repaint(); // Repaint only for non handle update
        }

        return isOutOfRange;
    }

    /**
     * Updates the cooling temperature given a coolingTemperature value.
     * 
     * @param newCoolingTemperature
     * @param withinHandle
     * @return true if the new position is out of range, false otherwise.
     */
    private boolean updateCoolingPosition( double newCoolingTemperature,
            final boolean withinHandle ) {

        boolean isOutOfRange = false;

        this.coolingTemperature = newCoolingTemperature;

        int delta = (int) this.coolingTemperature;
        final double floatDelta = Math.abs( this.coolingTemperature - delta );

        if ( floatDelta > this.sliderStep ) {
            if ( this.sliderStep < 0.5 ) {

                delta = (int) ( this.coolingTemperature * 10 );
                this.coolingTemperature = (double) ( newCoolingTemperature < 0 ? ( delta - (int) ( this.sliderStep * 10 ) )
                        : ( delta + (int) ( this.sliderStep * 10 ) ) ) / 10;

            } else {

                this.coolingTemperature = ( newCoolingTemperature < 0 ? delta
                        - this.sliderStep : delta + this.sliderStep );
            }

        } else if ( Math.abs( this.coolingTemperature - delta ) < this.sliderStep ) {

            newCoolingTemperature = delta;
            this.coolingTemperature = newCoolingTemperature;
        }

        // Make sure the temperature is in the range.
        if ( this.coolingTemperature < this.minCooling ) {

            this.coolingTemperature = this.minCooling;
            isOutOfRange = true;

        } else if ( this.coolingTemperature < this.minTemperature ) {

            this.coolingTemperature = this.minTemperature;
            isOutOfRange = true;

        } else if ( this.coolingTemperature > this.maxTemperature ) {

            this.coolingTemperature = this.maxTemperature;
            isOutOfRange = true;
        }

        // Make sure the distance between the heating and cooling
        // is at least DEADZONE_SPACE.
        if ( !withinHandle && this.enabledHeating ) {

            if ( this.coolingTemperature - this.heatingTemperature < this.deadzoneTemperature ) {

                // sliderStep / 2.0 is an offset for keeping the
                // handle spacing.
                final double newTemperature = ( this.coolingTemperature > this.deadzoneTemperature ? this.coolingTemperature
                        - this.deadzoneTemperature
                        + this.sliderStep
                        / 2.0
                        : this.coolingTemperature - this.deadzoneTemperature
                                - this.sliderStep / 2.0 );

                isOutOfRange = updateHeatingPosition(newTemperature, true);

                // If heating could not move far enough down, cooling is moved up to heating plus
                // the deadzone instead.
                if ( isOutOfRange ) {

                    this.coolingTemperature = this.heatingTemperature
                            + this.deadzoneTemperature;
                }
            }
        }

        // Update the temperature position
        this.coolingTemperaturePos = ( ( this.coolingTemperature - this.minTemperature ) * this.sliderScaleFactor );

        if ( isOutOfRange || withinHandle ) {

            this.coolingEventPos = this.coolingTemperaturePos;
        }

        // Update the cooling temperatue text
        this.coolingTemperatureText = formatTemperatureText( this.coolingTemperature );

        // Clip the position to the slider width.
        if ( this.coolingEventPos > uiComp.SLIDER_WIDTH ) {

            this.coolingEventPos = uiComp.SLIDER_WIDTH;

        } else if ( this.coolingEventPos < 0 ) {

            this.coolingEventPos = 0;
        }

        // Move coolingThumb.
        this.coolingThumbBounds
                .moveLeft(THUMB_X_ORIGIN + this.coolingEventPos);

        this.activeCooling = (!this.unknownTemperature && this.coolingTemperature < this.currentTemperature);

        if ( this.activeCooling ) {

            this.activeHeating = false;
        }

        if ( !withinHandle ) {

            repaint(); // Repaint only for non handle update
        }

        return isOutOfRange;
    }

    /**
     * Handles the slider moving behavior.
     * 
     * @param me
     */
    public void mouseMoveEvent( final QGraphicsSceneMouseEvent me ) {
        try {

            isMoving = true;
            
            // The pointer x is converted back to a temperature through the scale factor. Listeners
            // are told only when the snapped value actually changes, using event source 1 for "in
            // progress".
            if ( this.moveHeating ) {

                this.heatingEventPos = me.pos().x() - uiComp.SLIDER_X;

                final double tmp = ( this.heatingEventPos / this.sliderScaleFactor )
                        + this.minTemperature;

                updateHeatingPosition(tmp, false);

                if ( this.heatingTemperature != this.lastHeatingTemperature ) {

                    this.lastHeatingTemperature = this.heatingTemperature;

                    // Heating change event. Value: heatingTemperature.
                    fireKChangeListeners(HEATING_CHANGE_EVENT, 1,
                            this.heatingTemperature);
                }

            } else if ( this.moveCooling ) {

                this.coolingEventPos = me.pos().x() - uiComp.SLIDER_X;

                final double tmp = ( this.coolingEventPos / this.sliderScaleFactor )
                        + this.minTemperature;

                updateCoolingPosition(tmp, false);

                if ( this.coolingTemperature != this.lastCoolingTemperature ) {

                    this.lastCoolingTemperature = this.coolingTemperature;

                    // Cooling change event. Value: coolingTemperature.
                    fireKChangeListeners(COOLING_CHANGE_EVENT, 1,
                            this.coolingTemperature);
                }
            }
        } catch ( Throwable t ) {

            Logger.error("Exception in mouseMoveEvent: " + this, t);
            if ( KUtils.isDebugOn() ) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Handles mouse click events.
     * 
     * @param me
     */
    public void mousePressEvent( QGraphicsSceneMouseEvent me ) {
        try {

            // In eco mode, pressing never starts a drag, so neither thumb can be moved by mouse.
            if ( this.ecoMode ) {

                this.moveHeating = false;
                this.moveCooling = false;

                return;
            }
            
            isMoving = false;
            
            this.isMouseEvent = true;

            // The last values are taken at press time, so the first move fires an event only if it
            // changes the temperature.
            this.lastHeatingTemperature = this.heatingTemperature;
            this.lastCoolingTemperature = this.coolingTemperature;

            final QPointF ePos = me.pos();
            final double xx = ePos.x();
            final double yy = ePos.y();

            this.moveHeating = (this.enabledHeating && this.heatingThumbBounds.contains(xx, yy));
            this.moveCooling = (this.enabledCooling && this.coolingThumbBounds.contains(xx, yy));

            if ( this.moveHeating || this.moveCooling ) {

                // When the two thumb rectangles overlap under the pointer, the thumb whose centre
                // is nearer wins. On a tie, heating wins.
                if ( this.moveHeating && this.moveCooling ) {

                    if ( Math.abs(this.heatingThumbBounds.center().x() - xx) > Math
                            .abs(this.coolingThumbBounds.center().x() - xx) ) {

                        this.moveHeating = false;

                    } else {

                        this.moveCooling = false;
                    }
                }

                repaint();
            }
            
            // The event and point are handed to KUtils.refQObject after use. The press is the only
            // mouse handler that does this.
            KUtils.refQObject(ePos);
            
            KUtils.refQObject(me);
        } catch ( Throwable t ) {

            Logger.error("Exception in mousePressEvent: " + this, t);
            if ( KUtils.isDebugOn() ) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Handles mouse release events.
     * 
     * @param me
     */
    public void mouseReleaseEvent( final QGraphicsSceneMouseEvent me ) {
        try {
            // On release, the thumb jumps from the raw pointer position to its snapped temperature
            // position. A final event with source -1 is always fired, even if the value did not
            // change.
            if ( this.moveHeating ) {

                this.heatingThumbBounds
                        .moveLeft(THUMB_X_ORIGIN + this.heatingTemperaturePos);

                repaint();

                // Heating change event.
                // Value: heatingTemperature.
                fireKChangeListeners(HEATING_CHANGE_EVENT, -1,
                        this.heatingTemperature);

            } else if ( this.moveCooling ) {

                this.coolingThumbBounds
                        .moveLeft(THUMB_X_ORIGIN + this.coolingTemperaturePos);

                repaint();

                // Cooling change event.
                // Value: coolingTemperature.
                fireKChangeListeners(COOLING_CHANGE_EVENT, -1,
                        this.coolingTemperature);
            }
            
            // All drag state is cleared here. It is also cleared when no thumb was being dragged.
            this.isMoving = false;
            this.moveHeating = false;
            this.moveCooling = false;
            this.isMouseEvent = false;
            
        } catch ( Throwable t ) {

            Logger.error("Exception in mouseReleaseEvent: " + this, t);
            if ( KUtils.isDebugOn() ) {
                t.printStackTrace();
            }
        }
    }

    /**
     * @return true if the heating thumb is moving, false otherwise.
     */
    public boolean isMoveHeating() {

        return this.moveHeating;
    }

    /**
     * @return true if the cooling thumb is moving, false otherwise.
     */
    public boolean isMoveCooling() {

        return this.moveCooling;
    }

    /**
     * @return true if the slider bar is hot, false otherwise.
     */
    public boolean isActiveHeating() {

        return this.activeHeating;
    }

    /**
     * @return true if the slider bar is cold, false otherwise.
     */
    public boolean isActiveCooling() {

        return this.activeCooling;
    }

    /**
     * @return true if the heating thumb is enabled, false otherwise.
     */
    public boolean isEnabledHeating() {

        return this.enabledHeating;
    }

    /**
     * Sets the heating mode enabled or not.
     * 
     * @param mode
     */
    private void setEnabledHeating( final boolean mode ) {

        if ( this.enabledHeating != mode ) {

            this.enabledHeating = mode;

            // When a thumb is enabled or disabled in the middle of a mouse gesture, its drag flag
            // follows, so a disabled thumb stops responding at once.
            if ( this.isMouseEvent ) {

                this.moveHeating = mode;
            }

            repaint();
        }
    }

    /**
     * @return true if the cooling thumb is enabled, false otherwise.
     */
    public boolean isEnabledCooling() {

        return this.enabledCooling;
    }

    /**
     * Sets the cooling mode enabled or not.
     * 
     * @param mode
     */
    private void setEnabledCooling( final boolean mode ) {

        if ( this.enabledCooling != mode ) {

            this.enabledCooling = mode;

            if ( this.isMouseEvent ) {

                this.moveCooling = mode;
            }

            repaint();
        }
    }

    /**
     * Sets the enabled state for the heating and cooling thumbs.
     * 
     * @param heating
     * @param cooling
     */
    public void setEnabledMode( boolean heating, boolean cooling ) {

        setEnabledHeating(heating);
        setEnabledCooling(cooling);

        // With only one side enabled, the enabled thumb takes the other thumb's value. No deadzone
        // check runs because one side is now disabled, and the update then pushes the thumbs apart
        // as needed.
        if ( heating && !cooling ) {

            /*
             * The order is very important because of forcing the new mode into
             * the correct heating-cooling distance.
             */
            setHeatingTemperature(getCoolingTemperature());

        } else if ( !heating && cooling ) {

            /*
             * The order is very important because of forcing the new mode into
             * the correct cooling-heating distance.
             */
            setCoolingTemperature(getHeatingTemperature());
        }
    }

    /**
     * @return the position of the heating thumb.
     */
    public QPointF getHeatingThumbPos() {

        return this.heatingThumbBounds.topLeft();
    }

    /**
     * @return the position of the cooling thumb.
     */
    public QPointF getCoolingThumbPos() {

        return this.coolingThumbBounds.topLeft();
    }

    /**
     * @return the heating temperature value.
     */
    public double getHeatingTemperature() {

        return this.heatingTemperature;
    }

    /**
     * Sets the heating temperature, checking the deadzone distance when both
     * thumbs are enabled.
     * 
     * @param newHeatingTemperature
     * @throws IllegalArgumentException
     */
    public void setHeatingTemperature( double newHeatingTemperature ) {

        this.setHeatingTemperature(newHeatingTemperature,
                this.enabledCooling && this.enabledHeating);
    }

    /**
     * Sets the heating temperature with or without checking the deadzone
     * distance.
     * 
     * @param newHeatingTemperature
     * @param withinDeadzoneCheck
     * @throws IllegalArgumentException
     */
    public void setHeatingTemperature( double newHeatingTemperature,
            final boolean withinDeadzoneCheck ) {

        // must be two decimal places
        newHeatingTemperature = (double) ( (int) (newHeatingTemperature * 100) ) / 100;

        // The call is ignored while the user is dragging this thumb, so external updates do not
        // fight the pointer. An unchanged value is also ignored.
        if ( newHeatingTemperature != this.heatingTemperature
                && !this.moveHeating ) {

            // A value outside the overall range throws, while values beyond maxHeating or
            // minCooling are clamped silently by the update.
            if ( newHeatingTemperature < this.minTemperature
                    || newHeatingTemperature > this.maxTemperature ) {

                throw new IllegalArgumentException("Temperature is out of range.");

            } else if ( withinDeadzoneCheck ) {

                if ( Math
                        .abs(this.coolingTemperature - newHeatingTemperature) < this.deadzoneTemperature ) {

                    throw new IllegalArgumentException(
                            "The distance between cooling and heating must be greater or equal to "
                                    + this.deadzoneTemperature
                                    + " Celsius/Fahrenheit.");
                }
            }

            // Set the event position
            this.heatingEventPos = ( ( newHeatingTemperature - this.minTemperature ) * this.sliderScaleFactor );

            updateHeatingPosition(newHeatingTemperature, false);
        }
    }

    /**
     * @return the cooling temperature value.
     */
    public double getCoolingTemperature() {

        return this.coolingTemperature;
    }

    /**
     * Sets the cooling temperature, checking the deadzone distance when both
     * thumbs are enabled.
     * 
     * @param newCoolingTemperature
     * @throws IllegalArgumentException
     */
    public void setCoolingTemperature( double newCoolingTemperature ) {

        this.setCoolingTemperature(newCoolingTemperature,
                this.enabledCooling && this.enabledHeating);
    }

    /**
     * Sets the cooling temperature with or without checking the deadzone
     * distance.
     * 
     * @param newCoolingTemperature
     * @param withinDeadzoneCheck
     * @throws IllegalArgumentException
     */
    public void setCoolingTemperature( double newCoolingTemperature,
            final boolean withinDeadzoneCheck ) {

        // must be two decimal places
        newCoolingTemperature = (double) ( (int) (newCoolingTemperature * 100) ) / 100;

        if ( newCoolingTemperature != this.coolingTemperature
                && !this.moveCooling ) {

            if ( newCoolingTemperature < this.minTemperature
                    || newCoolingTemperature > this.maxTemperature ) {

                throw new IllegalArgumentException("Temperature is out of range.");

            } else if ( withinDeadzoneCheck ) {

                if ( Math
                        .abs(newCoolingTemperature - this.heatingTemperature) < this.deadzoneTemperature ) {

                    throw new IllegalArgumentException(
                            "The distance between cooling and heating must be greater or equal to "
                                    + this.deadzoneTemperature
                                    + " Celsius/Fahrenheit.");
                }
            }

            // Set the event position
            this.coolingEventPos = ( ( newCoolingTemperature - this.minTemperature ) * this.sliderScaleFactor );

            updateCoolingPosition(newCoolingTemperature, false);
        }
    }

    /**
     * Sets both heating and cooling temperatures.
     * 
     * @param heating
     * @param cooling
     * @throws IllegalArgumentException
     */
    public void setHeatingCoolingTemperatures( final double heating,
            final double cooling ) {

        /*
         * The order is very important because of forcing the new mode into the
         * correct heating-cooling distance.
         */

        setHeatingTemperature(heating, false);
        setCoolingTemperature(cooling, true);
    }

    /**
     * @return the heating temperature position.
     */
    public double getHeatingTemperaturePos() {

        return this.heatingTemperaturePos;
    }

    /**
     * @return the cooling temperature position.
     */
    public double getCoolingTemperaturePos() {

        return this.coolingTemperaturePos;
    }

    /**
     * @return the current heating temperature text.
     */
    public String getHeatingTemperatureText() {

        if ( this.heatingTemperatureTextCustom != null ) {

            return this.heatingTemperatureTextCustom;

        } else {

            // Update the text first.
            if ( this.heatingTemperatureText == null ) {

                this.heatingTemperatureText = formatTemperatureText( getHeatingTemperature() );
            }

            return this.heatingTemperatureText;
        }
    }

    /**
     * Sets a custom heating temperature text.
     * 
     * @param text
     */
    public void setHeatingTemperatureText( final String text ) {

        this.heatingTemperatureTextCustom = text;

        repaint(); // Repaint the component to show the new Text.
    }

    /**
     * @return the current cooling temperature text.
     */
    public String getCoolingTemperatureText() {

        if ( this.coolingTemperatureTextCustom != null ) {

            return this.coolingTemperatureTextCustom;

        } else {

            // Update the text first.
            if ( this.coolingTemperatureText == null ) {

                this.coolingTemperatureText = formatTemperatureText( getCoolingTemperature() );
            }

            return this.coolingTemperatureText;
        }
    }

    /**
     * Sets a custom cooling temperature text.
     * 
     * @param text
     */
    public void setCoolingTemperatureText( final String text ) {

        this.coolingTemperatureTextCustom = text;

        repaint(); // Repaint the component to show the new Text.
    }

    /**
     * @return the minimum heating-cooling difference in pixels.
     */
    public double getMinSPDistance() {

        return this.minSPDistance;
    }

    /**
     * @return if the temerpatures are visible.
     */
    public boolean isVisibleTemperature() {

        return this.isVisibleTemperature;
    }

    /**
     * Sets if the temperatures must be visible.
     * 
     * @param visibility
     */
    public void setVisibleTemperature( final boolean visibility ) {

        if ( this.isVisibleTemperature != visibility ) {

            this.isVisibleTemperature = visibility;

            repaint();
        }
    }

    /**
     * @return ecoMode state.
     */
    public boolean isEcoMode() {

        return this.ecoMode;
    }

    /**
     * Sets the ecoMode state.
     * 
     * @param mode
     */
    public void setEcoMode( final boolean mode ) {

        if ( this.ecoMode != mode ) {

            this.ecoMode = mode;

            repaint();
        }
    }

    /**
     * @return the maximum heating temperature.
     */
    public double getMaxHeating() {

        return this.maxHeating;
    }

    /**
     * Sets the maximum heating temperature.
     * 
     * @param temperature
     */
    public void setMaxHeating( final double temperature ) {

        if ( this.maxHeating != temperature ) {

            this.maxHeating = temperature;

            // This re-applies the clamping to the current value, so lowering the limit moves the
            // thumb at once.
            updateHeatingPosition(getHeatingTemperature(), false);
        }
    }

    /**
     * @return the minimum cooling temperaure.
     */
    public double getMinCooling() {

        return this.minCooling;
    }

    /**
     * Sets the minimum cooling temperature.
     * 
     * @param temperature
     */
    public void setMinCooling( final double temperature ) {

        if ( this.minCooling != temperature ) {

            this.minCooling = temperature;

            // This re-applies the clamping to the current value, so raising the minimum moves the
            // thumb at once.
            updateCoolingPosition(getCoolingTemperature(), false);
        }
    }

    /**
     * @return the heating thumb X position in pixels.
     */
    public double getHeatingEventPos() {

        return this.heatingEventPos;
    }

    /**
     * @return the cooling thumb X position in pixels.
     */
    public double getCoolingEventPos() {

        return this.coolingEventPos;
    }

    /**
     * Returns true is the user is moving the temperature slider thumbs.
     * 
     * @return
     */
    public boolean isMoving() {

        return this.isMoving;
    }

    /**
     * Adds a new change listener. No listener is added if it already exists.
     * 
     * @param listener
     */
    public void addKChangeListener( final KChangeListener listener ) {

        // The list is created lazily. Duplicates, as judged by equals, are ignored.
        if ( this.changeListeners == null ) {

            this.changeListeners = new ArrayList(3);
        }

        if ( !this.changeListeners.contains(listener) ) {

            this.changeListeners.add(listener);
        }
    }

    /**
     * Removes the specified change listener from the listeners list.
     * 
     * @param listener
     */
    public void removeKChangeListener( final KChangeListener listener ) {

        if ( this.changeListeners != null ) {

            this.changeListeners.remove(listener);
        }
    }

    /**
     * Calls KChangeListener.stateChanged() on each change listener.
     * 
     * @param eventType
     * @param eventSource
     * @param value
     */
    private void fireKChangeListeners( final int eventType, final int eventSource,
            final double value ) {

        // A null listener can be stored but is skipped here. Listeners run in the order they were
        // added, on the caller's thread.
        if ( this.changeListeners != null ) {

            final KChangeEvent event = new KChangeEvent(this, eventSource,
                    eventType, value);

            KChangeListener listener;

            // The size is re-read on every pass, so a listener that adds another listener during
            // the call also gets notified in this same loop.
            for ( int i = 0; i < this.changeListeners.size(); i++ ) {

                listener = (KChangeListener) this.changeListeners.get(i);

                if ( listener != null ) {

                    listener.stateChanged(event);
                }
            }
        }
    }

    /**
     * Subclasses must override this method if they need to release their
     * variables. Variables that must be released include: 1) Internal/Nested
     * Objects, 2) QT owner objects, 3) The main resource of this component.
     */
    protected void release() {

        // The listeners are dropped before the superclass releases the rest. Events fired after
        // this reach no one.
        if ( this.changeListeners != null ) {

            this.changeListeners.clear();
            this.changeListeners = null;
        }

        super.release();
    }
    
    /**
     * Tells whether the given point is over the heating or cooling thumb.
     * 
     * @param mouseX
     * @param mouseY
     * @return true if the point is over a thumb, false otherwise.
     */
    public boolean playTickAt(int mouseX, int mouseY) {
    	// This is a hit test on both thumbs only. It ignores the enabled flags and eco mode.
    	if (heatingThumbBounds.contains(mouseX, mouseY) || coolingThumbBounds.contains(mouseX, mouseY)) {
    		return true;
    	}
    	return false;
    }
    
}
