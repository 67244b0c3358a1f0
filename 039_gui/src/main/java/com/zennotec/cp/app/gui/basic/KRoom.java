package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KRoomUI;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainterPath;

public class KRoom extends KPushButton {

    public static final int STATE_DISPLAY_SIZE_SMALL = 1;
    public static final int STATE_DISPLAY_SIZE_LARGE = 2;

    public static final boolean is9Inch = KUtils.is9Inch();

    // Size of Room State Display if it's shown small, big otherwise
    public static final int STATE_DISPLAY_SMALL = is9Inch ? 10 : 12;
    public static final int STATE_DISPLAY_LARGE = is9Inch ? 15 : 17;

    // Gaps around State Display
    public static final int STATE_DISPLAY_RIGHT_INDENT = is9Inch ? 3 : 6;
    public static final int STATE_DISPLAY_MIDDLE_GAP = is9Inch ? 4 : 8;
    public static final int STATE_DISPLAY_GAPS_WIDTH = STATE_DISPLAY_MIDDLE_GAP + STATE_DISPLAY_RIGHT_INDENT;
    public static final int STATE_DISPLAY_TOP_OFFSET = is9Inch ? 3 : 6;

    // Width of lock icon added to the room name area when access is restricted
    public static final int LOCK_ICON_WIDTH = is9Inch ? 20 : 24;

    // Fields needed while constructing room for drawing

    private String name;
    private int roomId;
    private int applicationId;
    private boolean isWindowOpen;
    private boolean isLightOn;

    private int stateDisplaySize;
    private QColor stateLeftColor;
    private QColor stateRightColor;

    // Current room display state
    private int stateDisplay = STATE_DISPLAY_SIZE_SMALL;
    private boolean isPressed;
    
    // Coordinates of room drawn on background
    private QPointF[] points;
    private QRectF stateDisplayRect;
    private QRectF roomNameRect;
    
	private KRoomUI roomUI;
    
    public KRoom(int roomId, int applicationId, String name) {
        super(name);
        this.roomId = roomId;
        this.applicationId = applicationId;
        this.name = name;
    }

    /**
     * Set rooms coordinates on background which are used here to reshape
     * room shape. Always after setting points new bounding box is calculated.
     *
     * @param points room shape on background that was converted into coordinates
     *          system of ApplicationsScreen
     */
    public void setRoomCoordinates(QPointF[] points) {
        this.points = points;
        // The name and state-display rects are only computed the first time. Later calls change
        // the shape but keep any rects that were already computed or set explicitly.
        if (roomNameRect == null) {
            roomNameRect = calculateRoomNameRect(points, name, getFont(), getFontMetrics(), getAccessLevel());
        }
        if (stateDisplayRect == null) {
            stateDisplayRect = calculateStateDisplayRect(points);
        }
        // Must be called before the geometry changes so the scene updates its index of the old
        // bounds.
        prepareGeometryChange();
        repaint();
    }

    private final QRectF calculateStateDisplayRect(QPointF point) {
        // Any size other than STATE_DISPLAY_SIZE_SMALL, including the default 0, uses the large
        // width.
        final int stateDisplayWidth = (stateDisplaySize == STATE_DISPLAY_SIZE_SMALL) ? STATE_DISPLAY_SMALL : STATE_DISPLAY_LARGE;
        return new QRectF(point.x(), point.y(),
                          2 * stateDisplayWidth + STATE_DISPLAY_GAPS_WIDTH,
                          stateDisplayWidth + 1);
    }

    private final QRectF calculateStateDisplayRect(QPointF[] points) {
        QPointF rightTopPoint = getRightTopPoint(points);
        final int stateDisplayWidth = (stateDisplaySize == STATE_DISPLAY_SIZE_SMALL) ? STATE_DISPLAY_SMALL : STATE_DISPLAY_LARGE;
        // The display is right-aligned to the chosen point and moved down by the top offset. The
        // width is two indicators plus the gaps; for example, small on a non-9-inch screen gives
        // 2*12+14 = 38.
        return new QRectF(rightTopPoint.x() - (2 * stateDisplayWidth + STATE_DISPLAY_GAPS_WIDTH),
                          rightTopPoint.y() + STATE_DISPLAY_TOP_OFFSET,
                          2 * stateDisplayWidth + STATE_DISPLAY_GAPS_WIDTH,
                          stateDisplayWidth + 1);
    }
    
    /**
     * Picks the vertex with the largest x/y ratio, which favours points far right and near the
     * top. A point with y equal to 0 gives an infinite or NaN ratio. Requires at least one point.
     */
    private static final QPointF getRightTopPoint(QPointF[] points) {
        QPointF result = points[0];
        double value = result.x() / result.y();
        for (int i = 1; i < points.length; i++) {
            if (points[i].x() / points[i].y() > value) {
                value = points[i].x() / points[i].y();
                result = points[i];
            }
        }
        return result;
    }
    
    private final static QRectF calculateRoomNameRect(QPointF point, String name, QFont font, QFontMetricsF fontMetrics, int accessLevel) {
        // Extra room is added for the lock icon plus a 4-pixel gap when the access level is above
        // 0.
        double nameWidth = fontMetrics.width(name) + (accessLevel > 0 ? LOCK_ICON_WIDTH + 4 : 0);
        // The height is two lines of the font's pixel size. It is not positive if the font is
        // sized in points, because pixelSize() then returns -1.
        double nameHeight = 2 * font.pixelSize();
        return new QRectF(point.x(), point.y(), nameWidth, nameHeight);
    }

    private final static QRectF calculateRoomNameRect(QPointF[] points, String name, QFont font, QFontMetricsF fontMetrics, int accessLevel) {
        QPointF c = calculatePolygonCenter(points);
        double nameWidth = fontMetrics.width(name) + (accessLevel > 0 ? LOCK_ICON_WIDTH + 4 : 0);
        double nameHeight = 2 * font.pixelSize();
        // The name rect is centred on the vertex average, which is not the area centroid, so it
        // can drift toward edges that have many vertices.
        return new QRectF(c.x() - nameWidth / 2.0, c.y() - nameHeight / 2.0, nameWidth, nameHeight);
    }
    
    private final static QPointF calculatePolygonCenter(QPointF[] polygon) {
        double x = 0.0;
        double y = 0.0;
        for (int i = 0; i < polygon.length; i++) {
            x += polygon[i].x();
            y += polygon[i].y();
        }
        // An empty array divides by zero and gives NaN coordinates.
        return new QPointF(x / polygon.length, y / polygon.length);
    }
    
    public int getStateDisplaySize() {
        return stateDisplaySize;
    }

    public void setStateDisplaySize(int stateDisplaySize) {
        this.stateDisplaySize = stateDisplaySize;
    }

    public QColor getStateLeftColor() {
        return stateLeftColor;
    }

    public void setStateLeftColor(QColor stateLeftColor) {
        this.stateLeftColor = stateLeftColor;
    }

    public QColor getStateRightColor() {
        return stateRightColor;
    }

    public void setStateRightColor(QColor stateRightColor) {
        this.stateRightColor = stateRightColor;
    }

    /**
     * Returns room coordinates that are used to display room.
     *
     * @return room coordinates
     *
     */
    public QPointF[] getRoomCoordinates() {
        return points;
    }

    /**
     * Change position of states display.
     *
     * @param rect new position for states display.
     */
    public void setStateDisplayRect(QRectF rect) {
        this.stateDisplayRect = rect;
    }

    /**
     * Change position of states display.
     *
     * @param stateDisplayPos new position for states display.
     */
    public void setStateDisplayPos(QPointF stateDisplayPos) {
        if (stateDisplayPos == null) return;
        stateDisplayRect = calculateStateDisplayRect(stateDisplayPos);
    }

    /**
     * Return current position of states display.
     *
     * @return current position of states display.
     */
    public QRectF getStateDisplayRect() {
        return stateDisplayRect;
    }

    /**
     * Change position of room name.
     *
     * @param rect new position for room name.
     */
    public void setRoomNameRect(QRectF rect) {
        this.roomNameRect = rect;
    }

    /**
     * Change position of room name.
     *
     * @param roomNamePos new position for room name.
     */
    public void setRoomNamePos(QPointF roomNamePos) {
        if (roomNamePos == null) return;
        roomNameRect = calculateRoomNameRect(roomNamePos, name, getFont(), getFontMetrics(), getAccessLevel());
    }

    /**
     * Return current position of room name.
     *
     * @return current position of room name.
     */
    public QRectF getRoomNameRect() {
        return roomNameRect;
    }

    /**
     * Returns shape of item as a QPainterPath in local coordinates. The shape
     * is used for many things, including making the item clickable, calculating
     * the item's bounding region, doing collision detection, or for testing for
     * items that share common areas on the scene (see contains(), isObscuredBy(),
     * and opaqueArea()).
     *
     * @return shape of this room.
     */
    public QPainterPath shape() {
        QPainterPath path = new QPainterPath();
        if (points != null) {
            // Requires at least one point. The path is closed back to the first vertex.
            path.moveTo(points[0]);
            for (int i = 1; i < points.length; i++) {
                path.lineTo(points[i]);
            }
            path.lineTo(points[0]);
        } else {
            QRectF br = boundingRect;
            path.addRect(br);
            KUtils.refQObject(br);
        }
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * Return room id.
     *
     * @return room id
     */
    public int getRoomId() {
        return roomId;
    }

    /**
     * Return link id.
     *
     * @return link id
     */
    public int getLinkID() {
        return applicationId;
    }

    public boolean isWindowOpen() {
        return isWindowOpen;
    }

    public void setWindowOpen(boolean isWindowOpen) {
        this.isWindowOpen = isWindowOpen;
        if (stateDisplayRect != null) {
            // Only the state-display area is repainted once it is known.
            repaint(stateDisplayRect);
        } else {
            repaint();
        }
    }

    public boolean isLightOn() {
        return isLightOn;
    }

    public void setLightOn(boolean isLightOn) {
        this.isLightOn = isLightOn;
        if (stateDisplayRect != null) {
            repaint(stateDisplayRect);
        } else {
            repaint();
        }
    }

    public int getStateDisplay() {
    	return stateDisplay;
    }
    
    public void setStateDisplay(int stateDisplay) {
    	this.stateDisplay = stateDisplay;
    	if (stateDisplayRect != null) {
    		repaint(stateDisplayRect);
    	} else {
    		repaint();
    	}
    }
    
    public boolean isPressed() {
    	return isPressed;
    }
    
	public void setPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}

	public KComponentUI getComponentUI() {
		if (roomUI == null) {
			roomUI = new KRoomUI();
		}
		return roomUI;
	}
	
	public void mousePressEvent(QGraphicsSceneMouseEvent event){
		try {
	        QPointF ePos = event.pos();
	        // Presses outside the polygon are ignored so they pass to items beneath, because the
	        // bounding box can cover neighbouring rooms.
	        if (shape().contains(ePos)) {
	            super.mousePressEvent(event);
	        } else {
	            event.ignore();
	        }
	        KUtils.refQObject(ePos);
	        KUtils.refQObject(event);
		} catch(Throwable ex){
			Logger.error("Exception in mousePressEvent: " + this, ex);
			if(KUtils.isDebugOn()) {
				ex.printStackTrace();
			}
		}			
	}
	
    protected boolean skipAccessLevel() {
        return true;
    }
    
}
