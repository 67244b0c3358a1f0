package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DP2Bit;

import java.util.ArrayList;
import java.util.List;

/****************************************************************************
 * Basic implementation of a control frame.
 * This code handles setting the controller enabled flag.
 *
 ****************************************************************************/
public abstract class CFControlFrameImpl extends ApplicationService implements CFControlFrame
{
    //---Members------------------------------------------------------------------------------------------------------
    //
    // API Datapoint IDs
    //
    static final int DP0 = 0;
    static final int DP1 = 1;
    static final int DP2 = 2;
    static final int DP3 = 3;
    static final int DP4 = 4;
    static final int DP5 = 5;
    static final int DP6 = 6;
    static final int DP7 = 6;
    static final int DP8 = 6;

    protected List listeners;		// CFControlFrameListener

    //
    // Cache
    //
    private boolean enabled = true;
    
    //---Construction----------------------------------------------------------

    /**
     * Constructor.
     */
    public CFControlFrameImpl( String appType, int appId, ApplicationFactory factory )
    {
	super( appType, appId, factory );
    }

    //---Log methods----------------------------------------------------------------------------------------------------------

    public void error( Exception e )
    {
	error( "", e );
    }

    public void error( String message, Exception e )
    {
	Logger.error( this, message, e );
    }

    //---Debug methods----------------------------------------------------------------------------------------------------------

    protected void debug( String msg )
    {
	if( Logger.isDebugOn() )
	{
	    Logger.debug( this, msg );
	}
    }

    protected boolean isDebugOn()
    {
	return Logger.isDebugOn();
    }

    //---Helper methods----------------------------------------------------------------------------------------------------------

    /**
     * Returns true if old and new values equal.
     */
    protected static boolean equalsDPValues( Object first, Object second )
    {
	// Booleans and DP2Bit values become Integers first, so Boolean.TRUE compares equal to an
	// Integer 1 and a DP2Bit compares by its integer form.
	first = convertObjectToNumber( first );
	second = convertObjectToNumber( second );

	if( first instanceof Number && second instanceof Number )
	{
	    Number firstNumber = (Number) first;
	    Number secondNumber = (Number) second;

	    // If either side is an Integer, both are compared as longs, so Integer 5 equals Long 5 or
	    // Short 5 even though Number.equals would say false across types.
	    if( first instanceof Integer || second instanceof Integer )
	    {
		long firstLong = firstNumber.longValue();
		long secondLong = secondNumber.longValue();

		return firstLong == secondLong;
	    }
	    else if( first instanceof Byte || second instanceof Byte )
	    {
		long firstLong = firstNumber.longValue();
		long secondLong = secondNumber.longValue();

		return firstLong == secondLong;
	    }
	    else if( first instanceof Double || second instanceof Double )
	    {
		// compare the bit patterns of the values narrowed to float
		float firstFloat = firstNumber.floatValue();
		// Both values are narrowed to float before the bits are compared, so 0.1d and 0.1f count
		// as equal, doubles that differ only past float precision count as equal, and NaN equals
		// NaN.
		float secondFloat = secondNumber.floatValue();
		int firstBits = Float.floatToIntBits( firstFloat );
		int secondBits = Float.floatToIntBits( secondFloat );
		return firstBits == secondBits;
	    }
	    else
	    {
		// can just compare, here, since the value is, at worst, a subclass of Number which has "equals"
		// like an Integer, etc.
		return firstNumber.equals( secondNumber );
	    }
	}
	else
	{
	    // Non-numeric values fall back to their own equals; the first argument's class decides the
	    // result.
	    return first.equals( second );
	}
    }

    /**
     * Convert boolean values to numbers for safer comparison of numeric values.
     */
    private static Object convertObjectToNumber( Object object )
    {
	if( object instanceof Boolean )
	{
	    boolean value = ((Boolean)object).booleanValue();
	    // true maps to 1 and false to 0, matching how switching values are stored numerically.
	    return new Integer( value ? 1 : 0 );
	}
	else if( object instanceof DP2Bit )
	{
	    return ((DP2Bit)object).toInteger();
	}
	else
	{
	    return object;
	}
    }

    //---Data point access----------------------------------------------------------------------

    /**
     * Override to check for variant hierarchy for PB1.
     * Also handle CP-VALTXT.
     */
    protected String[] getDataTypesPath()
    {
	// For PB1 the variant is whichever of SWITCH, VALUE or SCENE exists under root, checked in
	// that order, so SWITCH wins if several are present.
	if( type.equals( "CP-PB1" ) )
	{
	    ConfigNode firstChild = root.getChildAt(0);
	    ConfigNode subNode = root.getChild( "SWITCH" );
	    if( subNode != null )
	    {
		return new String[]{ "SWITCH" };
	    }
	    subNode = root.getChild( "VALUE" );
	    if( subNode != null )
	    {
		return new String[]{ "VALUE" };
	    }
	    subNode = root.getChild( "SCENE" );
	    if( subNode != null )
	    {
		return new String[]{ "SCENE" };
	    }
	    // No variant found: the error is logged with an exception that is never thrown, and the
	    // method falls through to the default path from super.
	    String message = "CF PB1 missing data types: " + firstChild.getName() + ": " + firstChild;
	    IllegalArgumentException exc = new IllegalArgumentException( message );
	    Logger.error( this, message + ", " + toString(), exc );
	}
	else if( type.equals( "CP-VALTXT" ) )
	{
	    // DISPLAY_TYPE defaults to 1, so a missing property selects PLAIN; every other value
	    // selects GFX.
	    int displayType = getByte( "DISPLAY_TYPE", (byte)1 );
	    if( displayType == 1 )
	    {
		return new String[]{ "PLAIN" };
	    }
	    else
	    {
		return new String[]{ "GFX" };
	    }
	}
	return super.getDataTypesPath();
    }

    /**
     * Override to check for variant hierarchy for PB1.
     * Also handle CP-VALTXT.
     */
    protected String[] getDataPointsPath()
    {
	// Must pick the same variant as getDataTypesPath so types and datapoints are read from the
	// same subtree.
	if( type.equals( "CP-PB1" ) )
	{
	    ConfigNode firstChild = root.getChildAt(0);
	    ConfigNode subNode = root.getChild( "SWITCH" );
	    if( subNode != null )
	    {
		return new String[]{ "SWITCH", "DATA_POINTS" };
	    }
	    subNode = root.getChild( "VALUE" );
	    if( subNode != null )
	    {
		return new String[]{ "VALUE", "DATA_POINTS" };
	    }
	    subNode = root.getChild( "SCENE" );
	    if( subNode != null )
	    {
		return new String[]{ "SCENE", "DATA_POINTS" };
	    }
	    String message = "CF PB1 missing datapoints: " + firstChild.getName() + ": " + firstChild;
	    IllegalArgumentException exc = new IllegalArgumentException( message );
	    Logger.error( this, message + ", " + toString(), exc );
	}
	else if( type.equals( "CP-VALTXT" ) )
	{
	    int displayType = getByte( "DISPLAY_TYPE", (byte)1 );
	    if( displayType == 1 )
	    {
		return new String[]{ "PLAIN", "DATA_POINTS" };
	    }
	    else
	    {
		return new String[]{ "GFX", "DATA_POINTS" };
	    }
	}
	return super.getDataPointsPath();
    }

    //---Utility methods----------------------------------------------------------------------------------------------------------

    /**
     * Access the CPConfig and retrieve state.
     */
    protected final void configurationInitted()
    {
	// Order matters: super first, then subclass config, then the enabled flag, then datapoint
	// values, since getValuesFromDataPoints relies on the config the subclass has just read.
	super.configurationInitted();
	extractConfigProperties();

	//
	// Get values from datapoints
	this.enabled = getEnabledFlag() < 0 ||
	    ((Boolean)getDataPointValue( getEnabledFlag(),  Boolean.TRUE )).booleanValue();

	// Get the current values from data points and
	// update the GUI (subclasses need to implement this)
	getValuesFromDataPoints();
    }

    /**
     * Called from "configurationInitted()".
     * Subclasses need to implement this to init their state.
     */
    protected abstract void extractConfigProperties();

    /**
     * Called from "configurationInitted()".
     * Subclasses need to implement this to ensure the GUI is showing the
     * correct state.
     */
    protected abstract void getValuesFromDataPoints();

    //---Setters/Getters----------------------------------------------------------

    public final boolean isEnabled()
    {
	return enabled;
    }

    /**
     * Return the data point ID of the enabled flag.
     * Return an value smaller than 0 if this flag does not exist.
     */
    protected abstract int getEnabledFlag();

    /**
     * Same as "getEnabledFlag()".
     */
    protected int getEnabledDatapoint()
    {
	return getEnabledFlag();
    }

    //---Listener methods----------------------------------------------------------------------------------------------------------

    public final void addListener( CFControlFrameListener listener )
    {
	// Subclasses restrict listener types so the casts in their fire methods cannot fail.
	if( !isListenerOk(listener) )
	{
	    throw new IllegalArgumentException( "Invalid listener: " + listener );
	}
	if( listeners == null )
	{
	    // Created lazily, so every reader must treat a null list as having no listeners.
	    listeners = new ArrayList(2);
	}
	listeners.add( listener );
    }

    public final void removeListener( CFControlFrameListener listener )
    {
	if( listeners != null )
	{
	    listeners.remove( listener );
	}
    }

    protected abstract boolean isListenerOk( CFControlFrameListener listener );

    private final void setEnabled( boolean enabled )
    {
	// The cache is updated before listeners are told, so a listener calling isEnabled sees the new
	// value.
	this.enabled = enabled;
	if( listeners != null )
	{
	    int size = listeners.size();
	    for( int i = 0; i < size; i++ )
	    {
		((CFControlFrameListener)listeners.get(i)).setEnabled( this, enabled );
	    }
	}
    }

    //---Handle request----------------------------------------------------------------------------------------------------------

    /**
     * Handle enabled flag change and pass request on to subclass.
     */
    public final void handleRequest( int dpId, Object data )
    {
	if( isDebugOn() )
        {
            debug( "Handle request DP " + dpId + " = " + data );
        }
	try
	{
	    // Requests for the enabled-flag datapoint are handled here and never reach handleRequest0;
	    // the data must be a Boolean.
	    if( dpId == getEnabledFlag() )
	    {
		setEnabled( ((Boolean)data).booleanValue() );
	    }
	    else
	    {
		handleRequest0( dpId, data );
	    }
	}
	catch( Exception e )
	{
	    // Any exception from a request, including a bad cast of the data, is logged and not
	    // rethrown, so the caller never sees it.
	    error( e );
	}
    }

    /** implemented by subclass */
    protected abstract void handleRequest0( int dpId, Object data );

    //---Persistence----------------------------------------------------------------------------------------------------------

    /**
     * Return current state of all datapoints.
     */
    public final StateNode getState()
    {
	StateNode stateNode = new StateNode();
	stateNode.setName( getType() );
 	// Builds a chain of nested nodes, one per path element; the datapoint properties go on the
 	// deepest one, e.g. type, then SWITCH, then DATA_POINTS.
 	String[] dpPath = getDataPointsPath();
 	StateNode dp = stateNode;
 	for( int i = 0; i < dpPath.length; i++ )
 	{
 	    StateNode node = new StateNode();
 	    node.setName( dpPath[i] );
 	    dp.addChild( node );
 	    dp = node;
 	}
	// IDs 0 to max-1 are scanned; datapoints without a raw value are left out and not written as
	// empty.
	int max = getMaxDataPointsForState();
	for( int i = 0; i < max; i++ )
	{
	    if( needsDataPointForState(i) )
	    {
		byte[] dpValue = getDataPointRawValue( i );
		if( dpValue != null )
		{
		    // The property name is the prefix plus the ID, e.g. "@DS_VALUE2" for datapoint 2.
		    dp.setProperty( "@DS_VALUE" + i, dpValue );
		}
	    }
	}

	return stateNode;
    }

    /**
     * Return maximal number of dp ids for state.
     */
    protected abstract int getMaxDataPointsForState();

    /**
     * Return true if this datapoint is looked at for state change.
     */
    protected abstract boolean needsDataPointForState( int dpId );
}
