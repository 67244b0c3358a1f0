package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QColor;

import java.lang.reflect.Method;

/**
 * Property animation changes a property of an object over time.
 * Property animation can make properties change smoothly by using time line.
 * The new value is passed to the object's setter method, looked up by name.
 */
public class KPropertyAnimation {

    /** The object to change its property. */
    private final Object object;

    /** The setter method to set the property. */
    private final String setterMethodName;

    /** The duration of time line.*/
    private int duration;

    /** The frame number of time line.*/
    private int frames;

    /** The steps of time line.*/
    private int steps = 0;

    /** The start value of the property.*/
    private Object startValue;

    /** The end value of the property.*/
    private Object endValue;

    /** The easing curve which is used when property animation starts following time line.*/
    private QEasingCurve easingCurve;

    /** The easing curve which is used when property animation is running following time line.*/
    private QEasingCurve currentCurve;

    /** The easing backward curve which is used when property animation start backward following time line.*/
    private QEasingCurve backwardCurve;

    /** The time line which is used to calculate.*/
    private QTimeLine qTimeline;

    /** Save supported property types.*/
    private Class[] propertyTypes;

    /**
     * The update interval which requires the time interval ( # of milliseconds ) between
     * calls to update the KPropertyAnimation internal state.
     */
    int updateInterval = -1;

    /**
     * Creates a property animation with a property name.
     * 
     * @param object the object whose property will be animated
     * @param name the name of the property which will be animated
     * @param easingCurveType the easing curve type
     */
    public KPropertyAnimation( Object object, String name, QEasingCurve.Type easingCurveType ) {
        // An interval of -1 means no interval was set, so start() uses 40 milliseconds.
        this(object, name, easingCurveType, -1);
    }

    /**
     * Creates a property animation with a property name.
     * 
     * @param object the object whose property will be animated
     * @param name the name of the property which will be animated
     * @param easingCurveType the easing curve type
     * @param updateInterval the update interval
     */
    public KPropertyAnimation( Object object, String name, QEasingCurve.Type easingCurveType, int updateInterval ) {
        this.object = object;
        // The setter name is fixed here, so a null or empty name throws at construction.
        setterMethodName = getSetterName(name);
        easingCurve = new QEasingCurve(easingCurveType);
        this.updateInterval = updateInterval;
    }

    /**
     * Sets backward curve to the property animation.
     * 
     * @param easingCurveType the easing curve type
     */
    public void setBackwardCurve( QEasingCurve.Type easingCurveType ) {
        backwardCurve = new QEasingCurve(easingCurveType);
    }

    /**
     * Gets supported property types.
     * 
     * @param value the property value
     * @return supported property types
     */
    private static Class[] getPropertyTypes( Object value ) {
        // A boxed start value yields both the primitive and the wrapper class, so a setter taking
        // either type is found.
        if ( value instanceof Boolean )
            return new Class[] { Boolean.TYPE, Boolean.class};
        if ( value instanceof Character )
            return new Class[] { Character.TYPE, Character.class};
        if ( value instanceof Byte )
            return new Class[] { Byte.TYPE, Byte.class};
        if ( value instanceof Short )
            return new Class[] { Short.TYPE, Short.class};
        if ( value instanceof Integer )
            return new Class[] { Integer.TYPE, Integer.class};
        if ( value instanceof Long )
            return new Class[] { Long.TYPE, Long.class};
        if ( value instanceof Float )
            return new Class[] { Float.TYPE, Float.class};
        if ( value instanceof Double )
            return new Class[] { Double.TYPE, Double.class};
        // Any other value is matched by its exact runtime class only; a null start value throws
        // here.
        return new Class[] { value.getClass() };
    }

    /**
     * Destroys the property animation to free resources.
     */
    public void destroy() {
        currentCurve = null;
        if ( easingCurve != null ) {
            ((QtJambiObject) easingCurve).dispose();
            easingCurve = null;
        }
        if ( backwardCurve != null ) {
            ((QtJambiObject) backwardCurve).dispose();
            backwardCurve = null;
        }
        if ( qTimeline != null ) {
            ((QtJambiObject) qTimeline).dispose();
            qTimeline = null;
        }
    }

    /**
     * Sets the changed property value.
     */
    private void setChangedPropertyValue( Object value ) {
        // Tries each candidate parameter type in turn and stops at the first setter that works;
        // every failed attempt prints a stack trace, including the expected miss on the primitive
        // type.
        for ( int i = 0; i < propertyTypes.length; i++ ) {
            try {
                Method method = object.getClass().getMethod(setterMethodName, propertyTypes[i]);
                method.invoke(object, value);
                return;
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Perform finish operations.
     */
    private void finished() {
        try {
            // The object's own public no-argument finished() is called reflectively; any failure,
            // including its absence, is ignored.
            Method method = object.getClass().getMethod("finished", (Class[]) null);
            if ( method == null )
                return;
            method.invoke(object, (Object[]) null);
        } catch ( Exception e ) {
        }
    }

    /**
     * Gets the setter method name.
     * 
     * @param name
     * @return the setter method name
     */
    private String getSetterName( String name ) {
        // For example "opacity" becomes "setOpacity"; only the first character is changed.
        return new StringBuffer().append("set").append(name.substring(0, 1).toUpperCase()).append(
                name.substring(1)).toString();
    }

    /**
     * Gets steps of time line.
     * The value is reset to zero each time the animation starts.
     * 
     * @return steps of time line
     */
    public int getSteps() {
        return steps;
    }

    /**
     * Gets duration of time line.
     * 
     * @return duration of time line
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Sets duration of time line.
     * 
     * @param duration the duration of time line
     */
    public void setDuration( int duration ) {
        this.duration = duration;
    }

    /**
     * Gets frames of time line.
     * 
     * @return frames of time line
     */
    public int getFrames() {
        return frames;
    }

    /**
     * Sets frames of time line.
     * 
     * @param frames the frames of time line
     */
    public void setFrames( int frames ) {
        this.frames = frames;
    }

    /**
     * Gets start value of property animation.
     * 
     * @return start value of property animation.
     */
    public Object getStartValue() {
        return startValue;
    }

    /**
     * Sets start value of property animation.
     * 
     * @param startValue the start value of property animation
     */
    public void setStartValue( Object startValue ) {
        this.startValue = startValue;
        // The setter types are derived from the start value, so setStartValue must be called
        // before the animation runs.
        propertyTypes = getPropertyTypes(startValue);
    }

    /**
     * Gets end value of property animation.
     * 
     * @return end value of property animation
     */
    public Object getEndValue() {
        return endValue;
    }

    /**
     * Sets end value of property animation.
     * 
     * @param endValue the end value of property animation
     */
    public void setEndValue( Object endValue ) {
        this.endValue = endValue;
    }

    /**
     * Starts to animate.
     * 
     * @param backward whether to run the time line backward
     */
    private void start( boolean backward ) {
        currentCurve = easingCurve;
        // There is backward curve, and this animation should go backward, set backward curve to animate
        if ( backward && backwardCurve != null ) {
            currentCurve = backwardCurve;
        }
        // The time line is built once, so duration and frames changed after the first start have
        // no effect on later runs.
        if ( qTimeline == null ) {
            qTimeline = new QTimeLine(duration);
            qTimeline.setFrameRange(0, frames);
            qTimeline.setCurveShape(QTimeLine.CurveShape.LinearCurve);
            ((QSignalEmitter.AbstractSignal) qTimeline.frameChanged).connect(this, "frameChanged(int)");
            ((QSignalEmitter.AbstractSignal) qTimeline.finished).connect(this, "finished()");
        } else {
            // Restarting stops the running time line first; this stop does not call finished() on
            // the object.
            qTimeline.stop();
        }
        steps = 0;
        qTimeline.setDirection(backward ? QTimeLine.Direction.Backward : QTimeLine.Direction.Forward);
        if ( updateInterval > 0 ) {
            qTimeline.setUpdateInterval(updateInterval);
        } else {
            // Without a positive interval, the time line updates every 40 milliseconds.
            qTimeline.setUpdateInterval(40);
        }
        qTimeline.start();
    }
    
    /**
     * Starts to animate forward.
     */
    public void startForward() {
        start(false);
    }

    /**
     * Starts to animate backward.
     */
    public void startBackward() {
        start(true);
    }

    /**
     * Sets update interval. Update interval require time interval (# of milliseconds) between calls
     * to update the KPropertyAnimation internal state.
     * 
     * @param updateInterval requires time interval (# of milliseconds) between calls to update
     * the KPropertyAnimation internal state.
     */
    public void setUpdateInterval( int updateInterval ) {
        this.updateInterval = updateInterval;
    }

    /**
     * Stops to animate.
     */
    public void stop() {
        if ( qTimeline != null )
        	qTimeline.stop();
        // The object's finished() is called even when the animation never started.
        finished();
    }

    /**
     * Callback of time line.
     * 
     * @param frame the current frame number
     */
    public void frameChanged( int frame ) {
        try {
            _frameChanged(frame);
        } catch ( Exception e ) {
            Logger.error("Exception in timer timeout!", e);
            if ( KUtils.isDebugOn() ) {
                e.printStackTrace();
            }
        }
    }

    private void _frameChanged( int frame ) {
        // With zero frames this divides by zero: 0/0 is NaN and a positive frame gives infinity.
        // For example, frame 15 of 30 gives 0.5.
        double fraction = (double) frame / frames;
        // Counts frame callbacks since the last start, which need not equal the frame range if
        // updates are dropped.
        steps++;
        Object value = getUpdatedProperty(currentCurve.valueForProgress(fraction));
        setChangedPropertyValue(value);
    }

    /**
     * Gets updated property.
     * 
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property
     */
    private Object getUpdatedProperty( double fraction ) {
        if ( startValue instanceof Integer ) {
            return getUpdatedIntProperty(fraction);
        }
        if ( startValue instanceof Double ) {
            return getUpdatedDoubleProperty(fraction);
        }
        if ( startValue instanceof QPointF ) {
            return getUpdatedPointProperty(fraction);
        }
        if ( startValue instanceof QSizeF ) {
            return getUpdatedSizeProperty(fraction);
        }
        if ( startValue instanceof QRectF ) {
            return getUpdatedRectProperty(fraction);
        }
        if ( startValue instanceof QColor ) {
            return getUpdatedColorProperty(fraction);
        }
        // For an unsupported start type the value is null, and the setter is still called with
        // null.
        return null;
    }
    
    /**
     * Gets updated Integer type property.
     * 
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property
     */
    private Integer getUpdatedIntProperty( double fraction ) {
        Integer start = (Integer) startValue;
        Integer end = (Integer) endValue;
        // Rounded to the nearest int; for example 10 to 20 at 0.25 gives 12.5, which rounds to 13.
        return new Integer((int) Math.round(getProperty(start.doubleValue(), end.doubleValue(), fraction)));
    }
    
    /**
     * Gets updated Double type property.
     * 
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property
     */
    private Double getUpdatedDoubleProperty( double fraction ) {
        Double start = (Double) startValue;
        Double end = (Double) endValue;
        return new Double(getProperty(start.doubleValue(), end.doubleValue(), fraction));
    }
    
    /**
     * Gets updated QPointF type property.
     * 
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property
     */
    private QPointF getUpdatedPointProperty( double fraction ) {
        QPointF start = (QPointF) startValue;
        QPointF end = (QPointF) endValue;
        return new QPointF(getProperty(start.x(), end.x(), fraction), getProperty(start.y(), end.y(), fraction));
    }
    
    /**
     * Gets updated QSizeF type property.
     * 
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property
     */
    private QSizeF getUpdatedSizeProperty( double fraction ) {
        QSizeF start = (QSizeF) startValue;
        QSizeF end = (QSizeF) endValue;
        return new QSizeF(getProperty(start.width(), end.width(), fraction),
                getProperty(start.height(), end.height(), fraction));
    }
    
    /**
     * Gets updated QRectF type property.
     * 
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property
     */
    private QRectF getUpdatedRectProperty( double fraction ) {
        QRectF start = (QRectF) startValue;
        QRectF end = (QRectF) endValue;
        return new QRectF(getProperty(start.x(), end.x(), fraction), getProperty(start.y(), end.y(), fraction),
                getProperty(start.width(), end.width(), fraction), getProperty(start.height(), end.height(), fraction));
    }
    
    /**
     * Gets updated QColor type property.
     * 
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property
     */
    private QColor getUpdatedColorProperty( double fraction ) {
        QColor start = (QColor) startValue;
        QColor end = (QColor) endValue;
        // Channels are truncated rather than rounded, and alpha is not interpolated, so the result
        // is opaque.
        return new QColor((int) (getProperty(start.red(), end.red(), fraction)), (int) (getProperty(start.green(),
                end.green(), fraction)), (int) (getProperty(start.blue(), end.blue(), fraction)));
    }

    /**
     * Gets updated property.
     * 
     * @param startValue the start value of property.
     * @param endValue the end value of property.
     * @param fraction the fraction (frame / totalFrames).
     * @return updated property.
     */
    private double getProperty( double startValue, double endValue, double fraction ) {
        // Linear interpolation: start 100, end 200 at fraction 0.3 gives 130. Fractions outside 0
        // to 1 extrapolate.
        return (endValue - startValue) * fraction + startValue;
    }

}
