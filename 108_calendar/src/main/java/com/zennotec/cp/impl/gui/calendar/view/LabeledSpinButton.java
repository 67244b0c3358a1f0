/*
 * Combines a time spin button with a headline label that sits directly above it and is aligned to
 * its bottom. The label is sized to fill what the spin button leaves of a two-cell height. The
 * panel takes a 2x1 cell plus the shadow offset. A time is stored as hours on the spin button's
 * left side and minutes on its right side, and listeners go straight to the spin button, so its
 * events reach callers unchanged.
 */
package com.zennotec.cp.impl.gui.calendar.view;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QSizeF;

public class LabeledSpinButton extends KPanel
{
	private static final KInsets	HEAD_INSETS_9		= new KInsets( 0, 6, 5, 6 );
	private static final KInsets	HEAD_INSETS_12		= new KInsets( 0, 10, 8, 10 );

	private KSpinButton				spinButton;
	private KLabel					spinButtonLabel;

	public LabeledSpinButton( String title )
	{
		this.spinButton = new KSpinButton( (byte) 0, true, false );

		this.spinButtonLabel = new KLabel( title );
		this.spinButtonLabel.setTextInsets( KUtils.is9Inch() ? HEAD_INSETS_9 : HEAD_INSETS_12 );
		this.spinButtonLabel.setVerticalAlignment( KComponent.ALIGNMENT_BOTTOM );
		this.spinButtonLabel.setFont( KSkinManager.getFont( "ControlFrame", "Headline Font" ) );
		this.spinButtonLabel.setForeground( KSkinManager.getColor( "ControlFrame", "Foreground" ) );
		// Label height is the two-cell height minus the spin button's height; the button is then
		// placed right below the label.
		this.spinButtonLabel.setSize( spinButton.getWidth(), GUIConstants.getCellHeight( 2 ) - spinButton.getHeight() );
		this.spinButton.setY( spinButtonLabel.getHeight() );
		this.spinButton.setHighlighted( true );

		QSizeF csz = GUIConstants.getCellSize( 2, 1 );
		int shadow = GUIConstants.getShadowOffset();
		setSize( csz.width() + shadow, csz.height() + shadow );

		add( spinButton );
		add( spinButtonLabel );
	}

	protected void release()
	{
		spinButton = null;
		spinButtonLabel = null;

		super.release();
	}

	public void setEnabled( boolean enabled )
	{
		// The spin button is enabled or disabled along with the panel itself.
		spinButton.setEnabled( enabled );
		super.setEnabled( enabled );
	}

	/**
	 * Splits total minutes into hours and the rest: 135 gives 2 and 15. Java division truncates,
	 * so -75 gives -1 and -15.
	 */
	public void setTime( int minutes )
	{
		spinButton.setLeft( minutes / 60 );
		spinButton.setRight( minutes % 60 );
	}

	public void addKActionListener( KActionListener listener )
	{
		spinButton.addKActionListener( listener );
	}

	public void removeKActionListener( KActionListener listener )
	{
		spinButton.removeKActionListener( listener );
	}

	/**
	 * Returns only the minute part shown on the right side, not the total; combine it with
	 * getHours for the full time.
	 */
	public int getMinutes()
	{
		return spinButton.getRight();
	}

	public int getHours()
	{
		return spinButton.getLeft();
	}

}
