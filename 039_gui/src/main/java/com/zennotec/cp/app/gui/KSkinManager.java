/*
 * Loads a skin definition and answers lookups against it. initialize has ImageManager load the
 * skin icons from a folder, then reads the skin's .ini file into an IniFile; only after that
 * succeeds does it publish itself as the static instance. The static accessors create and
 * initialize an instance on first use, then resolve fonts, colors, gradients and images from the
 * ini sections, which are addressed by a prefix (section) and a suffix (key). String and color
 * results are cached per prefix and suffix, and misses are recorded with a sentinel so the ini is
 * not searched again. uninitialize clears the image caches and drops the instance, so the next
 * accessor call builds a fresh one.
 */
package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.image.DataHasher;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.gui.util.IniFile;
import com.zennotec.cp.app.gui.util.IniSection;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QConicalGradient;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QGradient;
import com.trolltech.qt.gui.QLinearGradient;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QRadialGradient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class KSkinManager {

	/**
	 * Marks a prefix/suffix pair that was looked up and had no usable value; Hashtable cannot
	 * store null, so this separates "nothing found" from "never looked up".
	 */
	protected static final Object DEFAULT_VALUE = new Object();

	/**
	 * Compared case-insensitively with the text before '(' in a gradient definition.
	 */
	public static final String GRADIENT_TYPE_LINEAR = "linear-gradient";
	public static final String GRADIENT_TYPE_RADIAL = "radial-gradient";
	public static final String GRADIENT_TYPE_CONICAL = "conical-gradient";

	public static final String FOREGROUND = "Foreground";
	public static final String BACKGROUND = "Background";
	public static final String SELECTION_FOREGROUND = "Selection foreground";
	public static final String SELECTION_BACKGROUND = "Selection background";
	public static final String DISABLED_FOREGROUND = "Disabled foreground";
	public static final String DISABLED_BACKGROUND = "Disabled background";
	public static final String EDITABLE_FOREGROUND = "Editable foreground";
	public static final String EDITABLE_BACKGROUND = "Editable background";
	public static final String NONEDITABLE_FOREGROUND = "Noneditable foreground";
	public static final String NONEDITABLE_BACKGROUND = "Noneditable background";
	public static final String FOCUS = "Focus";
	public static final String HIGHLIGHT = "Highlight";
	public static final String SHADOW = "Shadow";
	public static final String LIGHT_HIGHLIGHT = "Light highlight";
	public static final String DARK_SHADOW = "Dark shadow";

	/**
	 * Makes a second initialize call on the same object return without doing anything.
	 */
	private boolean initializedSM;

	/**
	 * Created by initialize, so before then getString and getColor0 return null.
	 */
	private Hashtable cache;
	private Hashtable cachedFonts;

	/**
	 * Gates loadSkin: once true, loadSkin returns without reading.
	 */
	private boolean skinLoaded;

	private boolean initialized;

	private IniFile skinFile;

	private String defaultFontName;

	/**
	 * Set only at the end of a successful initialize and cleared by uninitialize; every static
	 * accessor checks it to decide whether to initialize first.
	 */
	private static KSkinManager instance;

	public synchronized void initialize() {

		if( initializedSM ) return;

		long t1 = System.currentTimeMillis();

		try {
			Logger.debug( "!!! START INITIALIZING KSKIN" );

			cache = new Hashtable( 300 );

			// The folder is the system property mbs.cp.static.resources, or ../../../resources
			// when that is unset, followed by a skin subfolder.
			File skinFolder = new File( System.getProperty( "mbs.cp.static.resources", "../../../resources" ) + File.separator + "skin" );
			ImageManager.loadSkinIcons( skinFolder );
			// This call must come before skinLoaded is set at the next step, because loadSkin
			// returns early once the flag is true.
			loadSkinColors( skinFolder );

			skinLoaded = true;

			initializedSM = true;
			initialized = true;

			instance = this;

			long t2 = System.currentTimeMillis();
			Logger.info( "Loaded skin " + ImageManager.getCurrentSkin() + " for: " + ( t2 - t1 ) + "ms" );
		}
		catch( Throwable t ) {
			String message = "Problem while initializing the KSkin Manager";
			Logger.error( message, t );
			// instance is still null at this point, so the next accessor call starts another
			// initialization.
			throw new RuntimeException( message + ": " + t );
		}
		Logger.debug( "current thread: " + Thread.currentThread() );
	}

	public synchronized void uninitialize() {
		ImageManager.uninitialize();
		ImageLoader.clearImageCache();

		instance = null;
	}

	private void loadSkinColors( File skinFolder ) throws IOException {

		String skinName = ImageManager.getCurrentSkin();

		String skinIni = skinName + ".ini";

		InputStream rstream = null;
		// look into the zip file
		boolean colorsInZip = false;
		// colorsInZip is false here, so the ini is read from the skin folder; the other branch
		// would read it from the skin ZIP through ImageManager.
		if( !colorsInZip ) {
			// look on folder
			try {
				// The ini file is named after the current skin, for example a skin called dark is
				// read from dark.ini in the skin folder. If opening fails, the exception is only
				// printed and rstream stays null, which leads to the Error below.
				rstream = new FileInputStream( new File( skinFolder, skinIni ) );
			}
			catch( Throwable t ) {
				// File does not exist was probably thrown
				System.out.println( t );
			}
		}
		else {
			// get color values from zip file
			rstream = ImageManager.getZipStream( skinIni );
		}

		if( rstream == null ) {
			throw new Error( "Can not load skin " + skinName + ", missing file: " + skinIni );
		}

		loadSkin( skinIni, rstream );
	}

	protected synchronized void loadSkin( String skin, InputStream skinEntry ) {
		Hashtable locCache = cache;
		// The clear below empties the instance's string and color cache before new values are
		// loaded.
		if( skinLoaded || locCache == null ) return;

		locCache.clear();

		// error stays true when skin or skinEntry is null or when loading throws, and each of
		// those cases ends in the Error below.
		boolean error = true;
		if( skin != null ) {
			if( skinFile == null ) {
				skinFile = new IniFile();
			}
			try {
				if( skinEntry != null ) {
					skinFile.load( skinEntry );
					error = false;
				}
			}
			catch( Throwable t ) {
				Logger.error( "Unable to load skin ini file", t );
			}
		}
		skinLoaded = !error;

		if( error ) {
			throw new Error( "Could not load the skin file: " + skin );
		}
	}

	/**
	 * True before the first successful initialize and after uninitialize.
	 */
	public static boolean isDestroyed() {
		return instance == null;
	}

	/**
	 * Convenient method to return the image global
	 * 
	 * @param imageGroup String
	 * @param imageKey String
	 * @return QPixmap
	 */
	public static synchronized QPixmap getImage( String imageGroup, String imageKey ) {

		if( instance == null ) {
			// The new object publishes itself through instance on success; if initialize throws,
			// the RuntimeException reaches the caller.
			new KSkinManager().initialize();
		}

		return ImageManager.getImage( imageGroup, imageKey );

	}

	/**
	 * Convenient method to return the image per state
	 * 
	 * @param imageGroup String
	 * @param imageType String
	 * @param imageKey String
	 * @return QPixmap
	 */
	public static synchronized QPixmap getImage( String imageGroup, String imageType, String imageKey ) {

		if( instance == null ) {
			new KSkinManager().initialize();
		}

		return ImageManager.getImage( imageGroup, imageType, imageKey );
	}

	/**
	 * Retrieve a string from skin file
	 */
	private synchronized String getString( String prefix, String suffix ) {

		Hashtable locCache = cache;
		if( prefix == null || suffix == null || locCache == null ) return null;

		DataHasher hasher = DataHasher.getDataHasher();
		// The pair is turned into one cache key by DataHasher.
		Object hashed = hasher.setData( prefix, suffix );

		Object result = locCache.get( hashed );

		// A recorded miss returns null without going back to the ini file.
		if( result == DEFAULT_VALUE ) {
			return null;
		}

		if( result == null ) {
			boolean cachedOK = false;
			IniSection section = skinFile.getSection( prefix, true );
			if( section != null ) {
				String value = section.getValue( suffix );
				if( value != null ) {
					result = value;
					locCache.put( hashed, value );
					cachedOK = true;
				}
			}
			if( !cachedOK ) {
				// Records the miss so the next lookup of this pair returns at the sentinel check.
				locCache.put( hashed, DEFAULT_VALUE );
			}
		}

		return ( String ) result;
	}

	public static QFont getFont( String prefix, String suffix ) {
		if( instance == null ) {
			new KSkinManager().initialize();
		}

		// After initialization this relies on instance being set; the call goes to the shared
		// instance, not to a new object.
		return instance.getFont0( prefix, suffix );
	}

	/**
	 * Example: the value "Arial, 12, 1" gives three tokens and goes straight to getFont(name, 12,
	 * 1); the value "14" gives one token and a null font, so the retry parses defaultFontName + ",
	 * 14, 0".
	 */
	private QFont getFont0( String prefix, String suffix ) {

		if( prefix == null || suffix == null ) return null;

		// "name, size, style"; if that fails, the value is taken as the size of the default font
		QFont font = getFont( getString( prefix, suffix ), ( QFont ) null );
		if( font == null ) {
			font = getFont( addPrefixAndSuffix( getString( prefix, suffix ) ), ( QFont ) null );
		}
		return font;
	}

	private QFont getFont( String s, QFont font ) {
		String[] par = getParametersAsTokens( s, false );
		// Fewer than three tokens, or a size or style that is not an integer, leaves the passed-in
		// font, which is null for every caller shown.
		if( par != null && par.length > 2 ) {
			try {

				font = getFont( par[0], Integer.parseInt( par[1] ), Integer.parseInt( par[2] ) );
			}
			catch( Exception e ) {
				Logger.error( "Cannot load font", e );
			}
		}
		return font;
	}

	private String addPrefixAndSuffix( String fontSize ) {
		return defaultFontName + ", " + fontSize + ", 0";
	}

	/**
	 * Accepts one to four tokens: a name alone, a name plus an alpha percentage, an r g b triplet,
	 * or a triplet plus alpha. Example: "255, 128, 0, 50" becomes "#FF8000" with alpha 50 / 100 =
	 * 0.5.
	 */
	private QColor getColor( String s, QColor color ) {
		String[] par = getParametersAsTokens( s, false );
		if( s == null || par == null ) return null;

		String colorName = par[0];
		if( par.length > 2 ) {
			colorName = getHexTriplet( par );
		}

		String alphaStr = null;
		if( par.length == 2 || par.length == 4 ) {
			alphaStr = par[par.length - 1];
		}

		double alpha = 1.0D;
		if( alphaStr != null ) {
			alpha = Integer.parseInt( alphaStr ) / 100.0D;
		}

		if( par != null ) {
			color = new QColor( colorName );
			// Alpha is changed only when it is below 1.0, so a percentage of 100 or more leaves
			// the color as QColor created it.
			if( alpha < 1.0D ) {
				color.setAlphaF( alpha );
			}
		}

		return color;
	}

	/**
	 * Each component is written as upper-case hex, with a leading zero when it is below 16, so
	 * 255, 128, 0 becomes FF, 80, 00 and 10 would become 0A.
	 */
	private String getHexTriplet( String[] rgb ) {

		int r = Integer.parseInt( rgb[0] );
		int g = Integer.parseInt( rgb[1] );
		int b = Integer.parseInt( rgb[2] );

		StringBuffer buff = new StringBuffer( "#" );

		if( r < 16 ) {
			buff.append( "0" );
		}
		buff.append( Integer.toHexString( r ).toUpperCase() );

		if( g < 16 ) {
			buff.append( "0" );
		}
		buff.append( Integer.toHexString( g ).toUpperCase() );

		if( b < 16 ) {
			buff.append( "0" );
		}
		buff.append( Integer.toHexString( b ).toUpperCase() );

		return buff.toString();
	}

	public static QColor getColor( String prefix, String suffix ) {
		if( instance == null ) {
			new KSkinManager().initialize();
		}

		return instance.getColor0( prefix, suffix );
	}

	/**
	 * Results are cached per prefix and suffix, and a value that cannot be read as a color is
	 * stored as DEFAULT_VALUE so it is not parsed again.
	 */
	private synchronized QColor getColor0( String prefix, String suffix ) {

		Hashtable locCache = cache;
		if( prefix == null || suffix == null || locCache == null ) return null;

		DataHasher hasher = DataHasher.getDataHasher();
		Object hashed = hasher.setData( prefix, suffix );

		Object cached = locCache.get( hashed );

		if( cached == DEFAULT_VALUE ) {
			return null;
		}

		QColor result = ( QColor ) cached;

		if( result == null ) {
			result = getColor( getString( prefix, suffix ), ( QColor ) null );
			locCache.put( hashed, result == null ? DEFAULT_VALUE : result );
		}

		return result;
	}

	/**
	 * Although not static, this delegates to the shared instance, which is not necessarily the
	 * receiver.
	 */
	public QGradient getGradient( String prefix, String suffix ) {
		if( instance == null ) {
			new KSkinManager().initialize();
		}
		return instance.getGradient0( prefix, suffix );
	}

	private synchronized QGradient getGradient0( String prefix, String suffix ) {
		// Unlike getString, nothing here is cached, and a definition that is present is parsed
		// without further checks.
		IniSection section = skinFile.getSection( prefix, true );
		String value = ( section == null ) ? null : section.getValue( suffix );
		if( value == null ) return null;

		Properties params = new Properties();
		String type = parseGradientDefinition( value, params );
		System.out.println( ">>>>> TYPE: " + type );
		System.out.println( ">>>>> PARAMS: " + params );

		if( GRADIENT_TYPE_LINEAR.equalsIgnoreCase( type ) ) {
			return createLinearGradient( params );
		}
		if( GRADIENT_TYPE_RADIAL.equalsIgnoreCase( type ) ) {
			return createRadialGradient( params );
		}
		if( GRADIENT_TYPE_CONICAL.equalsIgnoreCase( type ) ) {
			return createConicalGradient( params );
		}

		return null;
	}

	/**
	 * Example: start=0:0 and final-stop=0:100 give a vertical gradient from (0,0) to (0,100). If
	 * either point is absent, the default QLinearGradient is used and only the spread and stops
	 * are applied.
	 */
	private QGradient createLinearGradient( Properties params ) {
		QLinearGradient gradient = null;

		String start = params.getProperty( "start" );
		String finalStop = params.getProperty( "final-stop" );
		if( start != null && finalStop != null ) {

			double startX = Double.parseDouble( start.substring( 0, start.indexOf( ':' ) ) );
			double startY = Double.parseDouble( start.substring( start.indexOf( ':' ) + 1 ) );

			double finalStopX = Double.parseDouble( finalStop.substring( 0, finalStop.indexOf( ':' ) ) );
			double finalStopY = Double.parseDouble( finalStop.substring( finalStop.indexOf( ':' ) + 1 ) );

			gradient = new QLinearGradient( startX, startY, finalStopX, finalStopY );
		}
		else {
			gradient = new QLinearGradient();
		}

		String spread = params.getProperty( "gradient-spread" );
		parseSpread( spread, gradient );

		String stops = params.getProperty( "stops" );
		parseStopPoints( stops, gradient );

		return gradient;
	}

	/**
	 * Only "repeat" and "reflect" change the spread; any other value leaves the gradient's
	 * default, Qt's pad spread.
	 */
	private void parseSpread( String spread, QGradient gradient ) {
		if( spread != null && spread.length() > 0 ) {
			if( "repeat".equals( spread ) ) {
				gradient.setSpread( QGradient.Spread.RepeatSpread );
			}
			else if( "reflect".equals( spread ) ) {
				gradient.setSpread( QGradient.Spread.ReflectSpread );
			}
		}
	}

	/**
	 * Stops are separated by ';' and each one is position:#RRGGBB; for example
	 * "0:#000000;1:#FFFFFF" runs from black at 0 to white at 1.
	 */
	private void parseStopPoints( String stops, QGradient gradient ) {
		if( stops != null && stops.length() > 0 ) {
			StringTokenizer tokenizer = new StringTokenizer( stops, ";" );
			while( tokenizer.hasMoreTokens() ) {
				String stop = tokenizer.nextToken();
				double position = Double.parseDouble( stop.substring( 0, stop.indexOf( ':' ) ) );
				QColor color = parseHexColor( stop.substring( stop.indexOf( ':' ) + 1 ) );
				gradient.setColorAt( position, color );
			}
		}
	}

	private QColor parseHexColor( String color ) {
		// we're supposing that the color triplet is in an hex format #RRGGBB
		int r = Integer.parseInt( color.substring( 1, 3 ), 16 );
		int g = Integer.parseInt( color.substring( 3, 5 ), 16 );
		int b = Integer.parseInt( color.substring( 5, 7 ), 16 );

		return new QColor( r, g, b );
	}

	/**
	 * center, radius and focal-point are each optional; any that is missing or empty keeps the
	 * value QRadialGradient was constructed with.
	 */
	private QGradient createRadialGradient( Properties params ) {
		QRadialGradient gradient = new QRadialGradient();

		String center = params.getProperty( "center" );
		if( center != null && center.length() > 0 ) {
			double centerX = Double.parseDouble( center.substring( 0, center.indexOf( ':' ) ) );
			double centerY = Double.parseDouble( center.substring( center.indexOf( ':' ) + 1 ) );
			gradient.setCenter( centerX, centerY );
		}

		String radiusStr = params.getProperty( "radius" );
		if( radiusStr != null && radiusStr.length() > 0 ) {
			double radius = Double.parseDouble( radiusStr );
			gradient.setRadius( radius );
		}

		String focalPoint = params.getProperty( "focal-point" );
		if( focalPoint != null && focalPoint.length() > 0 ) {
			double focalPointX = Double.parseDouble( focalPoint.substring( 0, focalPoint.indexOf( ':' ) ) );
			double focalPointY = Double.parseDouble( focalPoint.substring( focalPoint.indexOf( ':' ) + 1 ) );
			gradient.setFocalPoint( focalPointX, focalPointY );
		}

		String stops = params.getProperty( "stops" );
		parseStopPoints( stops, gradient );

		return gradient;
	}

	/**
	 * center and angle are each optional; any that is missing or empty keeps the QConicalGradient
	 * default.
	 */
	private QGradient createConicalGradient( Properties params ) {
		QConicalGradient gradient = new QConicalGradient();

		String center = params.getProperty( "center" );
		if( center != null && center.length() > 0 ) {
			double centerX = Double.parseDouble( center.substring( 0, center.indexOf( ':' ) ) );
			double centerY = Double.parseDouble( center.substring( center.indexOf( ':' ) + 1 ) );
			gradient.setCenter( centerX, centerY );
		}

		String angleStr = params.getProperty( "angle" );
		if( angleStr != null && angleStr.length() > 0 ) {
			double angle = Double.parseDouble( angleStr );
			gradient.setAngle( angle );
		}

		String stops = params.getProperty( "stops" );
		parseStopPoints( stops, gradient );

		return gradient;
	}

	private String parseGradientDefinition( String definition, Properties props ) {

		// type( param1=value1, param2=value2, ...... paramN=valueN )
		// (linear|radial|conical)-gradient

		definition = definition.trim();

		// Nothing between the type and '(' is trimmed, so "linear-gradient (" keeps its trailing
		// space, matches none of the three types, and getGradient0 returns null.
		String type = definition.substring( 0, definition.indexOf( '(' ) );
		// Parameters end at the first ')', and names and values are not trimmed, so they must be
		// written with no spaces around ',' or '='. For example,
		// "linear-gradient(start=0:0,final-stop=0:100,stops=0:#000000;1:#FFFFFF)" yields the keys
		// start, final-stop and stops.
		String params = definition.substring( definition.indexOf( '(' ) + 1, definition.indexOf( ')' ) );

		StringTokenizer tokenizer = new StringTokenizer( params, "," );
		while( tokenizer.hasMoreTokens() ) {
			String param = tokenizer.nextToken();
			String name = param.substring( 0, param.indexOf( '=' ) );
			String value = param.substring( param.indexOf( '=' ) + 1 );
			props.put( name, value );
		}

		return type;
	}

	/**
	 * Parses the string into tokens.<br>
	 * It ignores redundant spaces; accepts comma or spaces as delimiters.
	 */
	public static String[] getParametersAsTokens( String str, boolean intern ) {
		// Returns null for a null, empty or all-space string.
		String[] result = null;
		int lastIndex;

		if( str == null || ( lastIndex = str.length() - 1 ) < 0 ) {
			return result;
		}

		int first = 0;
		while( first <= lastIndex && str.charAt( first ) == ' ' ) {
			first++;
		}
		if( first > lastIndex ) {
			return result;
		}

		int last = lastIndex;
		while( last >= first && str.charAt( last ) == ' ' ) {
			last--;
		}
		if( last < first ) {
			return result;
		}

		// The first pass only counts tokens so that the array can be sized exactly; the second
		// pass fills it. Example: "  12 ,34,  " is trimmed to "12 ,34," and gives ["12", "34"],
		// because a run of delimiters ends at most one token.
		int tokens = 0;
		int lastStart = -1;
		for( int i = first; i <= last; i++ ) {
			char c = str.charAt( i );
			if( c != ' ' && c != ',' ) {
				if( lastStart == -1 ) {
					lastStart = i;
				}
			}
			else if( lastStart >= 0 ) {
				lastStart = -1;
				tokens++;
			}
		}
		// The last token has no delimiter after it, so the loop never counted it.
		tokens = ( lastStart >= 0 ) ? tokens + 1 : tokens;

		if( tokens > 0 ) {
			result = new String[tokens];
			lastStart = -1;
			int current = 0;
			for( int i = first; i <= last; i++ ) {
				char c = str.charAt( i );
				if( c != ' ' && c != ',' ) {
					if( lastStart == -1 ) {
						lastStart = i;
					}
				}
				else if( lastStart >= 0 ) {
					String subs = str.substring( lastStart, i );
					result[current++] = ( intern ) ? subs.intern() : subs;
					lastStart = -1;
				}
			}
			if( lastStart >= 0 ) {
				// Takes the token that runs up to the trimmed end at last.
				String subs = str.substring( lastStart, last + 1 );
				result[current] = ( intern ) ? subs.intern() : subs;
			}
		}

		return result;
	}

	private synchronized QFont getFont( String name, int size, int style ) {
		QFont result = null;

		// prefer the default font name when one is set
		name = ( defaultFontName != null ) ? defaultFontName : name;

		DataHasher fontHasher = DataHasher.getDataHasher();
		// Cached fonts are keyed by the lower-cased name, the size and the style.
		fontHasher.setData( name.toLowerCase(), size, style );

		if( cachedFonts != null ) {
			result = ( QFont ) cachedFonts.get( fontHasher );

			if( result != null ) return result;
		}

		// style: 1 bold, 2 italic, 3 bold italic
		result = new QFont( "FreeSans" );
		// The size is applied in pixels, not points.
		result.setPixelSize( size );
		result.setBold( style == 1 || style == 3 );
		result.setItalic( style == 2 || style == 3 );

		if( cachedFonts == null ) {
			cachedFonts = new Hashtable( 3 );
		}
		cachedFonts.put( fontHasher, result );

		return result;
	}

}
