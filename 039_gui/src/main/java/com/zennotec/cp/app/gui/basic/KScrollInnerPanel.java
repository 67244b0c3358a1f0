/*
 * Content item of a scroll panel that forwards its scene mouse press, move and release events to
 * the scroll handler it inherits. Any error is logged instead of passed on, and cell insets come
 * from the enclosing KScrollPanel.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

public class KScrollInnerPanel extends KCellPanel {
	
	public KScrollInnerPanel(int direction) {
		super(direction);
	}
	
	public void mousePressEvent(QGraphicsSceneMouseEvent event) {
		try {  		
			// Delegate the event to the scroll handler
			QPointF pos = event.pos();
			QPointF lastPos = event.lastPos();			
			getScrollHandler().mousePressEvent(pos, lastPos);
			// Each Qt object taken from the event is passed to KUtils.refQObject after the handler
			// has used it.
			KUtils.refQObject(pos);
			KUtils.refQObject(lastPos);
			KUtils.refQObject(event);
		}
		catch (Throwable t){
			Logger.error("Exception in mousePressEvent: " + this, t);
			if(KUtils.isDebugOn())t.printStackTrace();		
		}
	}
	
	public void mouseMoveEvent(QGraphicsSceneMouseEvent event) {
		// Delegate the event to the scroll handler
		try {
			boolean isScrollBarDragging = Qt.MouseButton.MidButton.equals(event.button());  //the middle button marks a scrollbar drag
			QPointF pos = event.pos();
			QPointF lastPos = event.lastPos();
			getScrollHandler().mouseMoveEvent(pos, lastPos, isScrollBarDragging);
			KUtils.refQObject(pos);
			KUtils.refQObject(lastPos);
			KUtils.refQObject(event);			
		}
		catch (Throwable t){
			Logger.error("Exception in mouseMoveEvent: " + this, t);
			if(KUtils.isDebugOn())t.printStackTrace();
		}
	}
	
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
		try {
			// A release can arrive without a handler set, so it is checked here, unlike press and
			// move.
			if(getScrollHandler() != null) {
				getScrollHandler().mouseReleaseEvent(event != null);  //ungrab the mouse only when a real event arrives
				KUtils.refQObject(event);				
			}
		}
		catch (Throwable t){
			Logger.error("Exception in mouseReleaseEvent: " + this, t);
			if(KUtils.isDebugOn())t.printStackTrace();
		}
	}	
	
	protected int[] getCellInsets(int colIndex) {
		// Casts the parent item, so this panel must be placed inside a KScrollPanel.
		return ((KScrollPanel)parentItemCP()).getCellInsets(colIndex);
	}	
}
