/*
 * Two-sided switch that stores which half, left or right, is active and shows either an icon or
 * text on each half. A mouse press is first assigned to the left or right bounds, and only presses
 * inside one of them reach the base class; the action listener then calls performAction on the
 * rising edge or on release, depending on isActivateOnRisingEdge. In manual mode a press only
 * notifies release listeners with a side-specific value, otherwise it flips the active side and
 * fires change listeners. Setting text resizes the bubble to a width taken from the UI's width
 * table and elides each text to fit one button.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KRockerSwitchUI;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

public class KRockerSwitch extends KAbstractSwitch {
	KRockerSwitchUI uiComp;
	
	/**
	 * True when the left half is active.
	 */
	private boolean isFirstActive;
	
	private KMultipartImage leftIcon;
	private KMultipartImage rightIcon;

	private String leftText;
	private String rightText;
	private String leftElidedText;
	private String rightElidedText;
	
	QRectF leftBounds;
	QRectF rightBounds;
	
	private boolean isLeftClick;
	private boolean isRightClick;
	
	/**
	 * Records whether an icon or a text setter was called most recently, even when that call
	 * changed nothing.
	 */
	private boolean isIcon = true;

	public KRockerSwitch() {
		this(null, null);
	}
	
	public KRockerSwitch(KMultipartImage leftIcon, KMultipartImage rightIcon) {
		super();
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
		this.leftElidedText = "";
		this.leftText = "";
		this.rightElidedText = "";
		this.rightText = "";
		
		setKActionListener(new KActionAdapter() {
			public void risingEdge(KAction pressedAction) {
				if (isActivateOnRisingEdge())
					performAction(pressedAction);
			}

			public void releasedShort(KAction pressedAction) {
				if (!isActivateOnRisingEdge())
				performAction(pressedAction);
			}
			public void releasedLong(KAction pressedAction) {
				if (!isActivateOnRisingEdge())
					performAction(pressedAction);
			}
		});
	}

	void performAction(KAction pressedAction) {
		if (isLeftClick || isRightClick) {
			if(isManualMode()) {
				// Manual mode leaves the active side unchanged and reports 3 for a left press and
				// 2 for a right press.
				fireReleasedShortListeners(isLeftClick ? 3 : 2);
			}else {
				isFirstActive = !isFirstActive;
				fireKChangeListeners(isFirstActive ? 1 : 0); // 1 when left becomes active, 0 when right becomes active
				repaint();
			}
		}
	}
	
	/**
	 * Both rectangles must be set before the first mouse press, and before any text is set,
	 * because fixBubbleWidth resizes them.
	 */
	public void setButtonsBounds(QRectF leftBounds, QRectF rightBounds){
		this.leftBounds = leftBounds;
		this.rightBounds = rightBounds;
	}
	
	@Override
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {
			QPointF ePos = event.pos();
			double xx = ePos.x(); 
			double yy = ePos.y();
			
			// A point inside both rectangles counts as a left click only.
			isLeftClick = leftBounds.contains(xx, yy);
			if (isLeftClick) {
				isRightClick = false;
			} else {
				isRightClick = rightBounds.contains(xx, yy);
				if (isRightClick)
					isLeftClick = false;
			}
	    	if (isLeftClick || isRightClick) {
				super.mousePressEvent(event);
				KUtils.refQObject(ePos);
				KUtils.refQObject(event);
	    	} else {
				// Presses outside both halves are ignored by the switch, but it still takes focus.
				event.ignore();
				setFocused(true);
	    	}
    	} catch(Throwable t) {
    		Logger.error("Exception in mousePressEvent: " + this, t);
    		if (KUtils.isDebugOn())
    			t.printStackTrace();
    	}
	}

	/**
	 * Unlike a press, toggle and setLeftActive repaint without notifying change listeners.
	 */
	public void toggle() {
		isFirstActive = !isFirstActive;
		repaint();
	}
	
	/**
	 * Returns true only when the active side actually changed.
	 */
	public boolean setLeftActive(boolean isLeft) {
		if (isFirstActive != isLeft) {
			isFirstActive = isLeft;
			repaint();
			return true;
		}
		return false;
	}

	public boolean isLeftActive() {
		return isFirstActive;
	}

	public boolean isRigthActive() {
		return !isFirstActive;
	}

	public void setLeftIcon(KMultipartImage icon) {
		isIcon = true;
		if (icon == null || icon.equals(this.leftIcon)) return;
		this.leftIcon = icon;
		repaint();
	}

	public void setLeftText(String text) {
		isIcon = false;
		if ( text == null || text.equals(this.leftText)) return;
		this.leftText = text;
		int bubbleWidth = fixBubbleWidth();
		int textBoundsWidth = bubbleWidth - uiComp.TEXT_INSET - uiComp.TEXT_INSET;
		// Right-to-left layouts elide at the start of the text, others at the end.
		leftElidedText = getFontMetrics().elidedText(leftText, isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, textBoundsWidth);
		repaint();
	}

	/**
	 * Takes the first width-table entry that is at least as large as the wider text plus insets on
	 * both sides, or the last entry if none fits. With entries 80, 100 and 120 and a measured 95,
	 * entry 100 is chosen, and the bubble becomes 200 plus both borders, plus 2 on screens that
	 * are not 9-inch.
	 */
	private int fixBubbleWidth() {
		QFontMetricsF fm = getFontMetrics();
		double wLeftText = fm.width(leftText) + uiComp.TEXT_INSET + uiComp.TEXT_INSET;
		double wRightText = fm.width(rightText) + uiComp.TEXT_INSET + uiComp.TEXT_INSET;
		double maxW = wLeftText > wRightText ? wLeftText : wRightText;
		
		int i;
		for (i=0; i< uiComp.ARR_BUTTON_WIDTH.length; ++i) {
			if (uiComp.ARR_BUTTON_WIDTH[i] >= maxW)
				break;
		}
		if (i == uiComp.ARR_BUTTON_WIDTH.length)
			i = uiComp.ARR_BUTTON_WIDTH.length - 1;

		final int finalWidth = (uiComp.ARR_BUTTON_WIDTH[i] * 2) + uiComp.BORDER_SIZE + uiComp.BORDER_SIZE + (KUtils.is9Inch() ? 0 : 2);

		// Resizing is deferred to the event loop, but the per-button width is returned at once so
		// the caller can elide immediately.
		QCoreApplication.invokeLater(new QTRunnable() {					
			public void safeRun() {
			setWidth(finalWidth);
			// Each half gets the bubble width minus both borders, halved: the table entry plus 1
			// on screens that are not 9-inch. The right half starts one pixel after the left one.
			int w = (finalWidth - 2*uiComp.BORDER_SIZE) / 2;
			leftBounds.setWidth(w);
			rightBounds.setX(leftBounds.x() + w + 1);
			rightBounds.setWidth(w);
		}
		});
		return uiComp.ARR_BUTTON_WIDTH[i];
	}

	public KMultipartImage getLeftIcon() {
		return leftIcon;
	}

	public String getLeftElidedText() {
		return leftElidedText;
	}
	
	public void setRightIcon(KMultipartImage icon) {
		isIcon = true;
		if ( icon == null || icon.equals(this.rightIcon)) return;
		this.rightIcon = icon;
		repaint();
	}

	public void setRightText(String text) {
		isIcon = false;
		if ( text == null || text.equals(this.rightText)) return;
		this.rightText = text;
		int bubbleWidth = fixBubbleWidth();
		int textBoundsWidth = bubbleWidth - uiComp.TEXT_INSET - uiComp.TEXT_INSET;
		rightElidedText = getFontMetrics().elidedText(rightText, isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, textBoundsWidth);
		repaint();
	}
	
	public KMultipartImage getRightIcon() {
		return rightIcon;
	}

	public String getRightElidedText() {
		return rightElidedText;
	}

	public KComponentUI getComponentUI() {
		if (uiComp == null) {
			uiComp = new KRockerSwitchUI();
		}
		return uiComp;
	}
	
	public boolean isLeftClick() {
		return isLeftClick;
	}
	
	public boolean isRightClick() {
		return isRightClick;
	}
	
	public boolean isIcon() {
		return isIcon;
	}
	
}
