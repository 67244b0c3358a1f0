/*
 * Draws one month as a clickable tile, holding its month index, its label and the zero-based days
 * to mark. A paint delegate made on demand turns these into pixels. Month names live in one static
 * array shared by all tiles, so setNames must run before setMonth or the static getName. The day
 * count per month is fixed and never depends on the year. Pressing highlights the tile; releasing
 * clears the highlight and fires an action to the registered listeners. A main method builds a
 * standalone Qt window showing all twelve tiles for testing.
 */
package com.zennotec.cp.impl.gui.calendar.view;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFrame;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QGraphicsView;

public class KAnnualView extends KActionPanel
{
	public static final int	JANUARY		= 0x00;
	public static final int	FEBRUARY	= 0x01;
	public static final int	MARCH		= 0x02;
	public static final int	APRIL		= 0x03;
	public static final int	MAY			= 0x04;
	public static final int	JUNE		= 0x05;
	public static final int	JULY		= 0x06;
	public static final int	AUGUST		= 0x07;
	public static final int	SEPTEMBER	= 0x08;
	public static final int	OCTOBER		= 0x09;
	public static final int	NOVEMBER	= 0x0A;
	public static final int	DECEMBER	= 0x0B;

	/**
	 * Month indexes with 31 days; shortMonths lists those with 30, and February is handled on its
	 * own.
	 */
	public static final int[] longMonths = new int[] { JANUARY, MARCH, MAY, JULY, AUGUST, OCTOBER, DECEMBER };
	public static final int[] shortMonths = new int[] { APRIL, JUNE, SEPTEMBER, NOVEMBER };

	private KComponentUI ui;

	/**
	 * On the 9-inch display the tile spans a 2x1 layout cell; otherwise it is a fixed 306 x 182.
	 */
	private final QSizeF SIZE = KUtils.is9Inch() ? GUIConstants.getCellSize( 2, 1 ) : new QSizeF( 307 - 1, 183 - 1 );

	protected static String[] months;

	protected int name;
	protected int[] marked;
	protected String label;

	public KAnnualView()
	{
		super( KAnnualView.class.getSimpleName() );
		setSize( SIZE );
		setFont( KSkinManager.getFont( "AnnualView", "Font" ) );
		setFunctionLineHeight( 1 );
		label = null;
	}

	protected void release()
	{
		ui = null;
		super.release();
	}

	public KComponentUI getComponentUI()
	{
		// The paint delegate is created on first use and dropped in release.
		if( ui == null ) ui = new KAnnualViewUIImpl();
		return ui;
	}

	public String getName()
	{
		return label;
	}

	public static void setNames( String[] names )
	{
		months = names;
	}

	/**
	 * Copies the name out of the shared array now, so a later setNames call does not relabel tiles
	 * that already exist.
	 */
	public void setMonth( int id )
	{
		name = id;
		label = months[id];
	}

	public int getMonth()
	{
		return name;
	}

	public static String getName( int id )
	{
		return months[id];
	}

	public void setMarkedDays( final int[] marked )
	{
		this.marked = marked;
		repaint();
	}

	public int[] getMarkedDays()
	{
		// A null set of marks is swapped for an empty array, so the painter can always loop over
		// the result.
		if( marked == null ) marked = new int[0];
		return marked;
	}

	/**
	 * Checks the 31-day list first, then the 30-day list, then February, which always gives 29;
	 * any index outside 0..11 throws.
	 */
	public int getDayCount()
	{
		for( int i = 0; i < longMonths.length; i++ )
			if( longMonths[i] == name ) return 31;

		for( int i = 0; i < shortMonths.length; i++ )
			if( shortMonths[i] == name ) return 30;

		if( FEBRUARY == name ) return 29;

		throw new IllegalStateException( "Unknown month ???" );
	}

	public static int getDayCount( int id )
	{
		for( int i = 0; i < longMonths.length; i++ )
			if( longMonths[i] == id ) return 31;

		for( int i = 0; i < shortMonths.length; i++ )
			if( shortMonths[i] == id ) return 30;

		if( FEBRUARY == id ) return 29;

		throw new IllegalStateException( "Unknown month ???" );
	}

	protected KAction mapActionEvent( int type, KAction action )
	{
		return action;
	}

	/**
	 * Returns true for every component and event.
	 */
	public boolean playTickAt( int component, int event )
	{
		return true;
	}

	public void mousePressEvent( QGraphicsSceneMouseEvent event )
	{
		setHighlighted( true );
		repaint();
	}

	public void mouseReleaseEvent( QGraphicsSceneMouseEvent event )
	{
		setHighlighted( false );
		repaint();
		// The highlight is cleared before the action fires, so listeners see the tile in its
		// normal state.
		fireKActionEvent( 3, new KAction( this, 3 ) );
	}

	/**
	 * Sets up skins and display properties, starts Qt and shows the twelve tiles in one scene.
	 * exec blocks until the event loop ends.
	 */
	public static void main( String[] args )
	{
		System.setProperty( "bje.cp.skins.folder", "D:/Develop/BJE/bje3/resources/cp/skins" );
		System.setProperty( "mbs.cp.static.resources", "D:/Develop/BJE/bje3/external/cp/common/resources" );
		System.setProperty( "cp.display.size", "9" );
		System.setProperty( "bje.cp.bg.gradient", "true" );
		KSkinManager.initialize( 2 );
		QApplication.initialize( new String[] { "-graphicssystem", "raster", "-geometry", "800x480+0+0", "-style", "windows" } );

		QGraphicsScene scene = new KScene( GUIConstants.getSceneBounds() );
		QGraphicsView graphicsView = new QGraphicsView( scene );
		graphicsView.setBackgroundBrush( new QBrush( KUtils.createQLinearGradient( new QPointF( 0.0, 0.0 ), new QPointF( 0.0, KUtils.getScreenSize().height() ), 0.0, new QColor( 131, 142, 156 ), 1.0, new QColor( 151, 162, 176 ) ) ) );
		graphicsView.setFixedSize( KUtils.getScreenSize() );

		graphicsView.setFrameShape( QFrame.Shape.NoFrame );
		graphicsView.setViewportUpdateMode( QGraphicsView.ViewportUpdateMode.NoViewportUpdate );
		graphicsView.setCacheMode( QGraphicsView.CacheModeFlag.CacheBackground );
		graphicsView.setOptimizationFlags( QGraphicsView.OptimizationFlag.DontAdjustForAntialiasing );

		final KPanel rootPanel = new KPanel();
		rootPanel.setBounds( GUIConstants.getSceneBounds() );

		final KPanel appPanel = new KPanel();
		appPanel.setBounds( GUIConstants.getContentBounds() );

		KAnnualView.setNames( new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" } );

		// x is the column, y the row of the cell grid; each month spans two rows
		for( int i = 0, x = 0, y = 0; i < 12; i++ )
		{
			final KAnnualView month = new KAnnualView();
			month.setMonth( i );
			month.setPos( GUIConstants.getCellLocation( y, x ) );
			// The same three zero-based marks (days 3, 6 and 9) are set on every demo tile.
			month.setMarkedDays( new int[] { 2, 5, 8 } );
			month.addKActionListener( new KActionAdapter()
			{
				public void releasedShort( KAction action )
				{
					System.out.println( "Clicked: " + month.getName() );
				}

				public void releasedLong( KAction action )
				{
					releasedShort( action );
				}
			} );

			appPanel.add( month );
			// After four tiles the column resets and the row moves down two cells, because each
			// tile is two cells tall.
			if( ++x >= 4 )
			{
				x = 0;
				y += 2;
			}
		}

		rootPanel.add( appPanel );
		scene.addItem( rootPanel );

		graphicsView.show();

		System.out.println( "QApplication.exec()" );
		int res = QApplication.exec();

		System.out.println( "QApplication.exec() -> " + res );
	}

}
