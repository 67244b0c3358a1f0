/*
 * Implements a dimmer control frame that keeps the last dimmer value and on/off state, and pushes
 * changes to its dimmer listeners. The base class calls extractConfigProperties and then
 * getValuesFromDataPoints once the configuration is ready, so the display range and switching
 * values are known before any initial value is reported. Incoming requests pass through the base
 * handleRequest, which consumes DP4 as the enabled flag and hands every other ID to
 * handleRequest0. Local calls such as setValue, turnOn and turnOff send a request and then apply
 * the same handling locally, so listeners see the change at once.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFDimmerControl;
import com.zennotec.cp.app.cf.CFDimmerControlListener;
import com.zennotec.cp.sys.dpe.DPDimming;

/****************************************************************************
 * Base layer of a CF dimmer control application.
 *
 ****************************************************************************/
public class CFDimmerControlImpl extends CFControlFrameImpl implements CFDimmerControl
{
    //---Constants----------------------------------------------------------------------------------------------------------

    //
    // CPConfig property names
    //
    private static final String VALUE1 = "VALUE1";
    private static final String VALUE2 = "VALUE2";
    private static final String STATE_FEEDBACK = "STATE_FEEDBACK_TRIGGERED";

    //---Members----------------------------------------------------------------------------------------------------------
    //
    // Config values
    //
    protected Number minDisplay;
    protected Number maxDisplay;
    protected Boolean value1 = Boolean.FALSE;
    protected Boolean value2 = Boolean.TRUE;
    /**
     * When true, DP3 requests set currentState; when false, DP3 is ignored.
     */
    protected boolean feedback = false;
    
    /**
     * Last value passed to fireValueUpdated; handleDP0 reads it to decide whether switching on
     * should jump to the maximum.
     */
    protected double currentValue;
    protected boolean currentState;
    
    //---Construction------------------------------------------------------------------

    public CFDimmerControlImpl( String appType, int appId, ApplicationFactory factoryImpl )
    {
	super( appType, appId, factoryImpl );
    }

    /**
     * Extract the required config properties.<br>
     * Called from "configurationInitted()"
     */
    protected void extractConfigProperties()
    {
	//
	// Read the config properties
	//
	this.value1 =
	    (Boolean)getObject( VALUE1, Boolean.FALSE );
	
	this.value2 =
	    (Boolean)getObject( VALUE2, Boolean.TRUE );
	
	this.feedback =
	    getBoolean( STATE_FEEDBACK, false );

	// A configured display limit wins; the data type's limit is used only when the property is
	// absent.
	this.minDisplay = 
	    (Number)getObject( "$DP2_DISPLAY_MIN", null );
	
	if( minDisplay == null )
	{
	    minDisplay = 
		(Number)getDataTypeMin( root, 2, 5 );
	}
	
	this.maxDisplay = 
	    (Number)getObject( "$DP2_DISPLAY_MAX", null );
	
	if( maxDisplay == null )
	{
	    maxDisplay = 
		(Number)getDataTypeMax( root, 2, 5 );
	}
    }
    
    /**
     * Get current values from data points.
     */
    protected void getValuesFromDataPoints()
    {
	Number value = (Number) getDataPointValue( 2,
		null );
	debug( "DP2 value: " + value );
	
	// Example: with no DP2 value, DP0 equal to value2, and a range of 0 to 100, the initial value
	// becomes 100; with DP0 missing or equal to value1 it becomes 0.
	if( value == null )
	{
	    // there's no initial value for DP2, so calculate it from the lower/higher
	    // settings and the current on/off state	

	    Boolean switchingDP = (Boolean) getDataPointValue( 0 );
	    debug( "DP0 value: " + switchingDP );
	    
	    if( switchingDP == null )
	    {
		debug( "no DP2 and no DP0, use minimum value as initial" );
		value = minDisplay;
	    }
	    else if( switchingDP.booleanValue() == value1.booleanValue() )
	    {
		debug( "no DP2 but DP0==Value1, use minimum value as initial" );
		value = minDisplay;
	    }
	    else
	    {
		debug( "no DP2 but DP0==Value2, use maximum value as initial" );
		value = maxDisplay;
	    }
	} 
	
	fireValueUpdated( value.doubleValue() );
	
	if( feedback )
	{
	    Boolean initialFeedbackStatus = (Boolean)getDataPointValue( 3, Boolean.FALSE );
	    debug( "initial feedbackStatus: " + initialFeedbackStatus + " for " + toString() );
	    // Routed through handleRequest so the DP3 value follows the normal request path and any
	    // exception is logged rather than thrown.
	    handleRequest( 3, initialFeedbackStatus );
	}
    }
    
	//---Listeners------------------------------------------------------------------

    protected boolean isListenerOk( CFControlFrameListener listener )
    {
	// Only CFDimmerControlListener instances are accepted, which keeps the casts in the fire
	// methods below valid.
	return listener instanceof CFDimmerControlListener;
    }

    protected final void fireValueUpdated( double value )
    {
	currentValue = value;

	if( listeners != null )
	{
	    int size = listeners.size();
	    for( int i = 0; i < size; i++ )
	    {
		((CFDimmerControlListener)listeners.get(i)).valueUpdated( this, value );
	    }
	}
    }
    
    protected final void fireStateUpdated( boolean on )
    {
	currentState = on;
	
	if( listeners != null )
	{
	    int size = listeners.size();
	    for( int i = 0; i < size; i++ )
	    {
		((CFDimmerControlListener)listeners.get(i)).stateUpdated( this, on );
	    }
	}
    }
    
    //---Setters/Getters----------------------------------------------------------

    protected int getEnabledFlag()
    {
	// DP4 is the enabled flag, so the base handleRequest handles it and it never reaches
	// handleRequest0.
	return 4;
    }

    public double getValue()
    {
	return currentValue;
    }

    public boolean getDimmerState()
    {
	return currentState;
    }
    
    public double getMinValue()
    {
	return minDisplay.doubleValue();
    }

    public double getMaxValue()
    {
	return maxDisplay.doubleValue();
    }

    //---Request methods----------------------------------------------------------

    /**
     * Dispatch requests for the switching, value and feedback datapoints.
     */
    protected void handleRequest0( int dpId, Object data )
    {
	// DP1 (dimming) is send-only here; requests for it and for any other unknown ID are only
	// logged.
	if( dpId == 0 )
	{
	    handleDP0( data );
	}
	else if( dpId == 2 )
	{
	    handleDP2( data );
	}
	else if( dpId == 3 )
	{
	    if( feedback )
	    {
	        boolean on = ((Boolean)data).booleanValue();
	        debug( "  feedback : " + on );
	        fireStateUpdated( on );
	    }
	}
	else
	{
	    debug( "Ignore handling datapoint ID " + dpId );
	}
    }

    /**
     * Switching datapoint (DP0) values.<br>
     * Handle on/off state.
     */
    private void handleDP0( Object data )
    {
	boolean dpValue = ((Boolean)data).booleanValue();
	debug( "  switching : " + dpValue );
	// value1 is tested first and always drives the value to the minimum, which makes it the off
	// value.
	if( dpValue == value1.booleanValue() )
	{
	    // The request is posted for DP2 and also applied locally, so currentValue and the
	    // listeners update without waiting for an echo.
	    setRequest( 2, minDisplay );
	    handleDP2( minDisplay );
	}
	else if( dpValue == value2.booleanValue() )
	{
	    // if currently at or below the minimum, switch to the maximum value
	    if( currentValue <= minDisplay.doubleValue() )
	    {
		setRequest( 2, maxDisplay );
		handleDP2( maxDisplay );
	    }
	}
    }

    /**
     * Dimmer datapoint (DP2) values.<br>
     * Handle value change.
     *
     * @param data numeric dimmer value
     */
    private void handleDP2( Object data )
    {
	fireValueUpdated( ((Number)data).doubleValue() );
    }

    //---Accessors----------------------------------------------------------------------------------------------------------

    public void setValue( double value )
    {
	// Clamps to the display range before sending; with 0 to 100, a value of 120 is sent and
	// reported as 100.
	if( value < minDisplay.doubleValue() )
	{
	    value = minDisplay.doubleValue();
	}
	if( value > maxDisplay.doubleValue() )
	{
	    value = maxDisplay.doubleValue();
	}
	sendRequest( 2, new Double( value ) );
	fireValueUpdated( value );
    }

    public void turnOn()
    {
	sendRequest( 0, value2 );
	// Applied locally after sending, so switching on raises the value only if it is at or below
	// the minimum.
	handleDP0( value2 );
    }

    public void turnOff()
    {
	sendRequest( 0, value1 );
	handleDP0( value1 );
    }
    
    /**
     * Send a bright request to the dimming datapoint (DP1).
     */
    public void bright(byte value )
    {
	 // The boolean passed to DPDimming selects the direction: true here for bright, false in dim.
	 sendRequest( 1, new DPDimming( true, value ) );
    }
    
    /**
     * Send a dim request to the dimming datapoint (DP1).
     */
    public void dim(byte value )
    {
	 sendRequest( 1, new DPDimming( false, value ) );
    }

    //---State methods----------------------------------------------------------------------------------------------------------
    
    protected int getMaxDataPointsForState()
    {
	// getState examines datapoint IDs 0 to 4, which includes the enabled flag at 4.
	return 5;
    }

    /**
     * Return true if this datapoint is looked at for state change.
     */
    protected boolean needsDataPointForState( int dpId )
    {
	// Every ID is included; getState still leaves out any datapoint whose raw value is null.
	return true;
    }
}
