package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KImageStream;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.QtJambiInterface;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFontMetrics;
import com.trolltech.qt.gui.QGraphicsDropShadowEffect;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QImageIOHandler;
import com.trolltech.qt.gui.QImageReader;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QLinearGradient;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QRegion;
import com.trolltech.qt.gui.QWidget;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

//!LINUXONLY
/**
 * Utility class for static and final methods.
 */
public final class KUtils {
	/**
	 * Enable image measurement and related logging.
	 */
	private static boolean IMAGE_MEASURE = Boolean.getBoolean("bje.cp.image.measure");
	/**
	 * Repository for global variables.
	 */
	private static final Map PROPERTIES = new HashMap();
	/**
	 * Null safe QSize instance.
	 */
	public static final QSize DEFAULT_QSIZE = new QSize();
	/**
	 * Null safe QRectF instance.
	 */
	public static final QRectF DEFAULT_QRECTF = new QRectF();
	/**
	 * Null safe QRect instance.
	 */
	public static final QRect DEFAULT_QRECT = new QRect();
	/**
	 * Null safe QPointF instance.
	 */
	public static final QPointF QPOINTF_ZERO = new QPointF(0.0, 0.0);
	private static final QPoint QPOINT_ZERO = new QPoint(0,0);
	public static final boolean DEBUG_PATH = KTest.DEBUG_PATH;
	private static KScene scene;
	private static QWidget viewport;
	private static QGraphicsView view;
	private static Boolean is9Inch;
	private static boolean isLinux = true;
	private static Boolean isUserRightToLeft;
	private static Boolean isSystemRightToLeft; 
	public static final QSize SCREEN_SIZE_9;
	public static final QSize SCREEN_SIZE_12;
	
	static {
		try {
			// Any failure reading os.name keeps the default of true.
			isLinux = System.getProperty("os.name", "linux").toLowerCase().indexOf("linux") != -1;
		} catch (Exception e) {}
		SCREEN_SIZE_9 = GUIConstants.SCENE_BOUNDS_9.size().toSize();
		SCREEN_SIZE_12 = GUIConstants.SCENE_BOUNDS_12.size().toSize();
	}
	private KUtils(){
		
	}
	
	public static boolean isLinux() {
		return isLinux;
	}
	
	/**
	 * Debug output is on unless cp.qt.jni.exceptions is set to something other than "true".
	 */
	public static boolean isDebugOn(){
		return "true".equals(System.getProperty("cp.qt.jni.exceptions", "true"));
	}
	/**
	 * Checks if the scene is 9" or 12".
	 * @return <code>true</code> if the scene is 9"; otherwise <code>false</code>.
	 */
	public static boolean is9Inch(){
		// The display size is read from cp.display.size once (default 9) and cached until
		// removeAllProperties(); any value other than 9 counts as 12".
		if(is9Inch != null){
			return is9Inch;
		}
		// TODO query QT
		int size = Integer.getInteger("cp.display.size", 9);
		is9Inch = size == 9 ? Boolean.TRUE : Boolean.FALSE;
		return is9Inch;
	}
	
	public static boolean isQTMainThread(){
		return Thread.currentThread() == ((QObject)QApplication.instance()).thread();
	}
	
	/**
	 * Repaint the given component and its children from the top.
	 * @param component Component to repaint
	 */
	public static void repaintComponentTree(final KComponent component){
		// Blocks the caller until the repaint has run on the Qt main thread.
		QCoreApplication.invokeAndWait(new RepaintComponentTreeRunnable(component));
	}

	static void doRepaintComponentTree(KComponent component){
		component.repaint();
		Iterator i = component.getChildren().iterator();
		while( i.hasNext() ){
			doRepaintComponentTree( (KComponent)i.next() );
		}
	}

	
	/**
	 * Create a QLinearGradient
	 */
	public static QLinearGradient createQLinearGradient(final QPointF start, final QPointF stop, final double color1Pos, final QColor color1, final double color2Pos, final QColor color2){
		QLinearGradient linearGrad = new QLinearGradient(start, stop);
		linearGrad.setColorAt(color1Pos, color1);
		linearGrad.setColorAt(color2Pos, color2);
		refQObject(start);
		refQObject(stop);
		refQObject(color1);
		refQObject(color2);
		return linearGrad;
	}
	public static QLinearGradient createQLinearGradient(final QPointF start, final QPointF stop, final double[] colorsPos, final QColor[] colors){
		QLinearGradient linearGrad = new QLinearGradient(start, stop);
		for(int i=0; i<colors.length; i++){
			linearGrad.setColorAt(colorsPos[i], colors[i]);
		}
		refQObject(start);
		refQObject(stop);
		return linearGrad;
	}
	
	public static QSize getScreenSize() {
		return is9Inch() ? GUIConstants.SCENE_SIZE_9 : GUIConstants.SCENE_SIZE_12;
	}
	
	public static QSizeF getScreenSizeF() {
		return is9Inch() ? GUIConstants.SCENE_BOUNDS_9.size() : GUIConstants.SCENE_BOUNDS_12.size();
	}
	
	public static boolean isRTL(){
		return false;
	}

	/**
	 * Mirrors child x positions within the parent width, depth first, so that deeper levels are
	 * mirrored before their parents. Components that are not RTL are returned unchanged, along
	 * with their whole subtree.
	 */
	public static void updateOrderForRTL(KComponent component) {
		if (!component.isRTL()) {
			return;
		}

		if (component instanceof KControlPanel) {
			KUtils.updateSeparatorsForRTL((KControlPanel) component);
		}

		List children = component.getChildren();
		if (children == null) {
			return;
		}
		int parentWidth = (int) component.getWidth();
		for (Iterator i = children.iterator(); i.hasNext();) {
			KComponent child = (KComponent) i.next();
			updateOrderForRTL(child);
			// Uses the child's right edge; for example, width 100 and child bounds 10..30 place
			// the child at x 70.
			child.setX(parentWidth - child.getBounds().right());
		}

	}

	private static void updateSeparatorsForRTL(KControlPanel panel) {
		int parentWidth = (int) panel.getWidth();

		updateSeparatorForRTL(parentWidth, panel.getSeparator());
		QLine[] separators = panel.getSeparators();
		if (separators == null) {
			return;
		}
		for (int i = 0; i < separators.length; i++) {
			QLine line = separators[i];
			updateSeparatorForRTL(parentWidth, line);
		}
	}

	private static void updateSeparatorForRTL(int parentWidth, QLine line) {
		if (line == null || line.dx() > 0) {
			return;
		}
		// Mirrors only vertical separators (dx of 0 or less); horizontal lines already span the
		// width. The 2 offsets the x1 position. Example: width 100 and x1 10 give x 88.
		int newX = parentWidth - (line.x1() + 2);
		line.setLine(newX, line.y1(), newX, line.y2());
	}

	/**
	 * Finds the view whose object name is the splash-screen name, on the Qt thread, and caches its
	 * scene and viewport. If no view matches, the fields stay null and every getter retries the
	 * lookup.
	 */
	private static void updateReferences() {
		QCoreApplication.invokeAndWait(new QTRunnable() {

			public void safeRun() {
				List widgets = QApplication.allWidgets();
				for (int i = 0; i < widgets.size(); i++) {
					Object widget = widgets.get(i);
					if (widget instanceof QGraphicsView) {
						QGraphicsView v = (QGraphicsView) widget;
						if ("BJE3.0 Splashscreen".equals(v.objectName())) {
							view = v;
							scene = (KScene) view.scene();
							viewport = view.viewport();
							break;
						}
					}
				}

			}
		});
	}

	public static KScene getScene() {
		if (scene == null) {
			updateReferences();

		}
		return scene;
	}
	
	public static QWidget getView() {
		if (view == null) {
			updateReferences();
		}
		return view;
	}
	
	public static QWidget getViewport() {
		if (viewport == null) {
			updateReferences();
		}
		return viewport;
	}
	
	/**
	 * Sets global unique variable for the given key.
	 * The value can be removed by setting it to <code>null</code>.
	 * @param name Name or key
	 * @param value Value to set
	 */
	public static void setProperty(String name, Object value){
		if(value == null){
			PROPERTIES.remove(name);
		} else {
			PROPERTIES.put(name, value);
		}
	}
	
	/**
	 * Returns the value of a given global variable or null.
	 * @param name Name of property
	 * @return Object or null
	 */
	public static Object getProperty(String name){
		return PROPERTIES.get(name);
	}
	
	/**
	 * Removes the property value associated with the given key.
	 * @param name Key
	 * @return Stored value
	 */
	public static Object removeProperty(String name){
		return PROPERTIES.remove(name);
	}
	
	/**
	 * Removes all stored properties and cached references.
	 */
	public static void removeAllProperties(){
		scene = null;
		view = null;
		viewport = null;
		is9Inch = null;
		isSystemRightToLeft = null;
		isUserRightToLeft= null;
		PROPERTIES.clear();
	}

    /**
     * Returns a scene depending arc radius for rounded corners.
     * 
     * @return getArcRade for 9/12" screen sizes
     */
    public static int getArcRade() {
        return is9Inch() ? 3 : 6;
    }
	
    /**
     * Returns a scene depending shadow effect.
     * 
     * @return ShadowEffect for 9/12" screen sizes
     */
	public static KShadow getShadowEffect() {
		QColor color = KSkinManager.getColor("ControlFrame", "Shadow"); // TODO get default shadow color
		if (is9Inch()) {
			return getShadowEffect(color, 2.0, 2.0); // TODO get default shadow size
		} else {
			return getShadowEffect(color, 3.0, 3.0);
		}
	}
	
	/**
	 * Creates a new shadow effect object
	 * @param color The specified color
	 * @param offset The specified offset in the x and y direction
	 * @param blurRadius The specified blur radius
	 * @return new shadow effect
	 */
	public static KShadow getShadowEffect(QColor color, double offset, double blurRadius) {
		return getShadowEffect(color, offset, offset, blurRadius);
	}
	
	/**
	 * Creates a new shadow effect object
	 * @param color The specified color
	 * @param xOffset The specified offset in the x direction
	 * @param yOffset The specified offset in the y direction
	 * @param blurRadius The specified blur radius
	 * @return new shadow effect
	 */
	public static KShadow getShadowEffect(QColor color, double xOffset, double yOffset, double blurRadius) {
		KShadow effect = new KShadow();
		effect.setBlurRadius(blurRadius);
		// Negates the x offset in RTL so the shadow falls on the mirrored side; isRTL() currently
		// always returns false.
		effect.setOffset(isRTL()? -xOffset: xOffset, yOffset);
		effect.setColor(color);
		return effect;
	}
	
	public static QGraphicsDropShadowEffect getTextShadowEffect() {
		QColor color = KSkinManager.getColor("ControlFrame", "Shadow"); // TODO get default shadow color
		if (is9Inch()) {
			return getQGraphicsShadowEffect(color, 2.0, 2.0); // TODO get default shadow size
		} else {
			return getQGraphicsShadowEffect(color, 3.0, 3.0);
		}
	}
	
	/**
	 * Creates a new QGraphicsDropShadowEffect object
	 * @param color The specified color
	 * @param offset The specified offset in the x and y direction
	 * @param blurRadius The specified blur radius
	 * @return new shadow effect object
	 */
	public static QGraphicsDropShadowEffect getQGraphicsShadowEffect(QColor color, double offset, double blurRadius) {
		return getQGraphicsShadowEffect(color, offset, offset, blurRadius);
	}
	
	/**
	 * Creates a new QGraphicsDropShadowEffect object
	 * @param color The specified color
	 * @param xOffset The specified offset in the x direction
	 * @param yOffset The specified offset in the y direction
	 * @param blurRadius The specified blur radius
	 * @return new shadow effect object
	 */
	public static QGraphicsDropShadowEffect getQGraphicsShadowEffect(QColor color, double xOffset, double yOffset, double blurRadius) {
		QGraphicsDropShadowEffect effect = new QGraphicsDropShadowEffect();
		effect.setBlurRadius(blurRadius);
		effect.setOffset(isRTL()? -xOffset: xOffset, yOffset);
		effect.setColor(color);
		return effect;
	}
	

	
	/**
	 * Create QPixmap object from InputStream.
	 * @param in InputStream object.
	 * @return QPixmap object.
	 */
    public static QPixmap createPixmapFromStream(final InputStream in) {
    	// A one-element array lets the closure hand the pixmap back to this thread, since
    	// invokeAndWait returns nothing.
    	final QPixmap image[] = new QPixmap[1];
    	
    	QCoreApplication.invokeAndWait(new CreatePixmapRunnable(in, image));
		return image[0];
    }

	/**
	 * Creates a QGraphicsItem hierarchy list with ancestors in descending order starting from root.
	 * 
	 * @param item
	 *            QGraphicsItem
	 * @return List Ordered descending list of QGraphicsItems
	 */
	public static List getItemHierarchy(QGraphicsItemInterface item) {
		// Inserting at index 0 while walking up leaves the root first and item last.
		List hierarchy = new LinkedList();
		while (item != null) {
			hierarchy.add(0, item);
			item = getParentItem(item);
		}

		return hierarchy;
	}
	
	/**
	 * Returns the item or CPItem parent.
	 * @param item QGraphicsItemInterface
	 * @return QGraphicsItemInterface
	 */
	public static QGraphicsItemInterface getParentItem(QGraphicsItemInterface item) {
		if(item instanceof KComponent){
			return ((KComponent)item).parentItemCP();
		} else {
			return item.parentItem();
		}
	}
	
	/**
	 * Returns all children of either an item or a CPItem.
	 * @param item QGraphicsItemInterface
	 * @return List
	 */
	public static List getChildItems(QGraphicsItemInterface item) {
		if(item instanceof KComponent){
			return ((KComponent)item).childItemsCP();
		} else {
			return item.childItems();
		}
	}

    /**
     * Walks the parent chain of other, using CP parents for KComponent items. An item is never its
     * own ancestor.
     */
    public static boolean isItemAncestorOf(QGraphicsItemInterface item, QGraphicsItemInterface other) {
        if (other == null || other == item) {
            return false;
        }
		for (QGraphicsItemInterface parent = getParentItem(other); parent != null; parent = getParentItem(parent)) {

	        if (item == parent) {
	            return true;
	        }
        }
		return false;
    }
	
	/**
	 * Returns the number of lines wordwrapped string requires.
	 * 
	 * @param txt
	 *            String text
	 * @param width
	 *            Label width
	 * @param fm
	 *            QFontMetrics to get font info
	 * @return count Line count
	 */
	public static int getWordwrappedStringLineCount(String txt, int width, QFontMetrics fm) {
		if (width <= 0 || txt == null) {
			return 0;
		}
		
		StringBuffer buff = new StringBuffer();

		StringTokenizer tokenizer = new StringTokenizer(txt, "\r\n", false);

		int txtPrev = 0;
		String txtP = null;
		int position;
		// With -1 the truncation branches below never trigger, since lines starts at 0 and only
		// grows.
		int wordwrapLines = -1;
		int lines = 0;

		while (tokenizer.hasMoreTokens()) {

			String prevT = txtP;
			txtP = tokenizer.nextToken();

			if (prevT != null) {
				if (lines == wordwrapLines) {
					buff.append("...");
					return lines;
				}
				int fromInd = txt.indexOf(prevT, txtPrev);
				fromInd += prevT.length();
				int toInd = txt.indexOf(txtP, fromInd);
				String toApp = txt.substring(fromInd, toInd);
				buff.append(toApp);
				txtPrev += prevT.length() + toApp.length();
			} else {
				// Text before the first token can only be line breaks; any such leading breaks
				// count as one line.
				int toInd = txt.indexOf(txtP);
				if (toInd != 0) {
					String toApp = txt.substring(0, toInd);
					buff.append(toApp);
					txtPrev += toApp.length();
					lines++;
				}
			}

			char[] txtC = txtP.toCharArray();
			int oldPosition = 0;
			position = getBreakPosition(txtP, txtC, 0, width, fm);
			int txtLength = txtP.length() - 1;

			// Each pass emits one full line ending at position and moves on; the final partial
			// line is appended after the loop.
			while (position <= txtLength - 1) {
				if (lines + 1 == wordwrapLines) {
					buff.append(txtP.substring(oldPosition, txtLength + 1));
					return lines;
				}
				buff.append(txtP.substring(oldPosition, position + 1) + "\n");
				lines++;
				oldPosition = position + 1;
				position = getBreakPosition(txtP, txtC, oldPosition, width, fm);
			}
			buff.append(txtP.substring(oldPosition, position + 1));
			lines++;
		}

		return lines;
	}

	/**
	 * Breaks string
	 * @param text Full text string
	 * @param str Characters to process
	 * @param offset Start offset of str
	 * @param width Available width 
	 * @param fm QFontMetrics
	 * @return position Offset where the string should be split
	 */
	private static final int getBreakPosition(String text, char[] str, int offset, int width, QFontMetrics fm) {
		// if string starting from offset fits width
		if (offset >= str.length || fm.width(offset == 0 ? text : text.substring(offset)) < width) {
			return str.length - 1;
		}

		// get first character width
		int smallLength = fm.width(str[offset]);
		int myOffset = offset;

		// if first character does not fit width
		if (smallLength >= width) {
			return myOffset;
		}

		int strLength = str.length;

		char lastSymb = 0;

		// add characters until the accumulated width reaches the available width
		while (smallLength < width) {
			myOffset++;

			// return last index to avoid index out of bounds
			if (myOffset >= strLength) {
				return --myOffset;
			}

			lastSymb = str[myOffset];
			smallLength += fm.width(lastSymb);
		}

		smallLength -= fm.width(lastSymb);
		myOffset--;

		// go through words from end to start
		int j = myOffset;
		boolean foundSpace = false;
		// Breaks after the last whitespace in the span, keeping the space on the current line. If
		// there is no space, the word is cut at the width limit.
		while (j > offset) {
			if (Character.isWhitespace(str[j])) {
				foundSpace = true;
				break;
			}
			j--;
		}
		// found space -> cut
		if (foundSpace) {
			return j;
		}
		return myOffset;
	}

	/**
	 * Indices 0..40 map to the easing types in this order; any other index falls back to Linear.
	 */
	public static QEasingCurve.Type getQEasingCurve(int typeIndex) {
		switch (typeIndex) {
		case 0:
			return QEasingCurve.Type.Linear;
		case 1:
			return QEasingCurve.Type.InQuad;
		case 2:
			return QEasingCurve.Type.OutQuad;
		case 3:
			return QEasingCurve.Type.InOutQuad;
		case 4:
			return QEasingCurve.Type.OutInQuad;
		case 5:
			return QEasingCurve.Type.InCubic;
		case 6:
			return QEasingCurve.Type.OutCubic;
		case 7:
			return QEasingCurve.Type.InOutCubic;
		case 8:
			return QEasingCurve.Type.OutInCubic;
		case 9:
			return QEasingCurve.Type.InQuart;
		case 10:
			return QEasingCurve.Type.OutQuart;
		case 11:
			return QEasingCurve.Type.InOutQuart;
		case 12:
			return QEasingCurve.Type.OutInQuart;
		case 13:
			return QEasingCurve.Type.InQuint;
		case 14:
			return QEasingCurve.Type.OutQuint;
		case 15:
			return QEasingCurve.Type.InOutQuint;
		case 16:
			return QEasingCurve.Type.OutInQuint;
		case 17:
			return QEasingCurve.Type.InSine;
		case 18:
			return QEasingCurve.Type.OutSine;
		case 19:
			return QEasingCurve.Type.InOutSine;
		case 20:
			return QEasingCurve.Type.OutInSine;
		case 21:
			return QEasingCurve.Type.InExpo;
		case 22:
			return QEasingCurve.Type.OutExpo;
		case 23:
			return QEasingCurve.Type.InOutExpo;
		case 24:
			return QEasingCurve.Type.OutInExpo;
		case 25:
			return QEasingCurve.Type.InCirc;
		case 26:
			return QEasingCurve.Type.OutCirc;
		case 27:
			return QEasingCurve.Type.InOutCirc;
		case 28:
			return QEasingCurve.Type.OutInCirc;
		case 29:
			return QEasingCurve.Type.InElastic;
		case 30:
			return QEasingCurve.Type.OutElastic;
		case 31:
			return QEasingCurve.Type.InOutElastic;
		case 32:
			return QEasingCurve.Type.OutInElastic;
		case 33:
			return QEasingCurve.Type.InBack;
		case 34:
			return QEasingCurve.Type.OutBack;
		case 35:
			return QEasingCurve.Type.InOutBack;
		case 36:
			return QEasingCurve.Type.OutInBack;
		case 37:
			return QEasingCurve.Type.InBounce;
		case 38:
			return QEasingCurve.Type.OutBounce;
		case 39:
			return QEasingCurve.Type.InOutBounce;
		case 40:
			return QEasingCurve.Type.OutInBounce;
		default:
			return QEasingCurve.Type.Linear;
		}
	}
	
	/**
	 * Creates and returns a snap shot of a component.
	 * 
	 * @param source
	 *            Paint component and it's children when applied.
	 * @param target
	 *            Component where an image has to be set.
	 * @param isCapture
	 *            Paint the component tree instead of rendering the viewport region.
	 * @return image QPixmap object
	 */
	public static QPixmap createScreenCapture(KComponent source, KLabel target, boolean isCapture) {
		return createScreenCapture(source, target, null, isCapture);
	}
	
	/**
	 * Captures source into a pooled pixmap of the source size. With isCapture the component tree
	 * is painted directly; otherwise the viewport region under the source's scene bounds is
	 * rendered, which also shows whatever overlaps it. A null viewport uses the cached
	 * splash-screen viewport.
	 */
	public static QPixmap createScreenCapture(KComponent source, KLabel target, QWidget viewport, boolean isCapture) {
		long startTime = System.currentTimeMillis();
		final int srcW = (int) source.getWidth();
		final int srcH = (int) source.getHeight();
		final QPixmap screen = KCachedPixmap.get(srcW, srcH);
		if (isCapture) {
			try {
				screen.fill(QColor.transparent);
				if (screen.isNull()) {
					System.err.println("WARNING: new QPixmap() is null!");
					Thread.dumpStack();
				}

				QPainter painter = new QPainter(screen);
				paintComponentAndChildren(painter, source, source);
				painter.end();
			} catch (Throwable t) {
				System.err.println("WARNING: createScreenCapture caused an exception!");
				t.printStackTrace();
			}

		} else {
			final QRect sbRect = source.sceneBoundingRect().toRect();
			final QRegion region = new QRegion(sbRect);
			if (viewport == null) {
				getViewport().render(screen, QPOINT_ZERO, region);
			} else {
				viewport.render(screen, QPOINT_ZERO, region);
			}
			if (KTest.DEBUG_PATH) {
				refQObject("createScreenCapture: +" + source + "refs: region=QRegion@", region);
			} else {
				refQObject(region);
			}
			refQObject(sbRect);
		}
		
		if (target != null) {
			target.setBackground(screen);
		}
		if (IMAGE_MEASURE) {
			System.out.println("[MEASURE] Component Capture, source=" + source + " isCapture=" + isCapture + " time=" + (System.currentTimeMillis() - startTime) + " millis.");
		}
		
		refQObject(screen);

		return screen;
	}
	
	/**
	 * Invisible sources produce no capture. The faster viewport render is used only when the
	 * source is active and nothing covers it, since the render would otherwise pick up the
	 * covering items.
	 */
	public static void createScreenCapture(KComponent source, KLabel target) {
		if (!source.isVisible()) {
			return;
		}
		if (source.isActiveCP() && !source.isObscuredBy(null)) {
			createScreenCapture(source, target, false);
		} else {
			createScreenCapture(source, target, true);
		}
	}
	
	public static KComponent createScreenCapture(KComponent component) {
		KLabel imageLabel = new KLabel();
		imageLabel.setBounds(0.0, 0.0, component.getWidth(), component.getHeight());
		imageLabel.setBackgroundImageDrawStyle(1);
		KUtils.createScreenCapture(component, imageLabel);
		return imageLabel;
	}

	private static boolean PDEBUG = Boolean.getBoolean("cp.painter.debug");

	/**
	 * Paints component and its visible descendants into painter with parent as the root coordinate
	 * system. Invisible items and their whole subtrees are skipped.
	 */
	private static void paintComponentAndChildren(QPainter painter, QGraphicsItemInterface parent, QGraphicsItemInterface component) {
		try {
			if (component.isVisible()) {
				if (PDEBUG) {
					System.out.println(">>>  paintComponentAndChildren[ painter@" + painter.nativeId() + ", parent:" + parent
							+ ", comp:" + component + " ]");
				}

				if (PDEBUG) {
					System.out.println("| painter.save()@" + painter.nativeId());
				}
				painter.save();

				// Every item is mapped to the root (parent) rather than to its direct parent
				// because the painter is restored to root coordinates before the children are
				// drawn.
				QPointF mapToRoot = component.mapToItem(parent, 0.0, 0.0);
				painter.translate(mapToRoot);
				QGraphicsEffect ef = component.graphicsEffect();
				if (ef instanceof KShadow) {
					((KShadow) ef).drawEffect(painter);				// paint shadow effects
				}

				component.paint(painter, null, null);
				refQObject(ef);

				QPainterPath clipPath = painter.clipPath();
				if (DEBUG_PATH) {
					System.out.println("paintComponentAndChildren: " + component + " setClipPath: QPainterPath@" + clipPath.nativeId());
				}

				if (PDEBUG) {
					System.out.println("| painter.restore()@" + painter.nativeId());
				}
				// Restoring drops the translation and any painter state left by paint() before the
				// children are drawn with their own mapping to the root.
				painter.restore();

				if (PDEBUG) {
					System.out.println("| painter.save()@" + painter.nativeId());
				}
				painter.save();

				// The painter's clip path is in this component's coordinates; shifting it by
				// mapToRoot puts it in root coordinates, so each child painted with the root as
				// parent is clipped to this component's area.
				clipPath.translate(mapToRoot.x(), mapToRoot.y()); // enclose children in the parent's clip path
				painter.setClipPath(clipPath);

				List childItems = (component instanceof KComponent) ? ((KComponent) component).childItemsCP() : component.childItems();
				for (int i = 0; i < childItems.size(); i++) {
					QGraphicsItemInterface item = (QGraphicsItemInterface) childItems.get(i);

					// At this point painter has parent's clip path applied
					paintComponentAndChildren(painter, parent, item);

					// Reading the child's native id after its subtree is painted keeps the child
					// wrapper reachable during painting; the result is unused.
					if (!KTest.EXPERIMENTAL) {
						long handle = ((QtJambiInterface) item).nativeId();
						handle++;
					}
				}

				if (PDEBUG) {
					System.out.println("| painter.restore()@" + painter.nativeId());
				}
				painter.restore();

				if (PDEBUG) {
					System.out.println("<<<  paintComponentAndChildren[ painter@" + painter.nativeId() + ", parent:" + parent
							+ ", comp:" + component + " ]");
				}
				refQObject(clipPath);
				refQObject(mapToRoot);
				if (KTest.DEBUG_PATH) {
					long handle = clipPath.nativeId();
					long handle2 = mapToRoot.nativeId();
					if (DEBUG_PATH) {
						System.out.println("paint: +" + component + "refs: clipRect=QPainterPath@" + handle + ", QPointF@" + handle2);
					}

				}
			}
		} catch (Throwable t) {
			System.out.println("!!!!!  paintComponentAndChildren[ painter@" + painter.nativeId() + ", parent:" + parent + ", comp:"
					+ component + " ] caused an exception!");
			t.printStackTrace();
		}
	}
	
	public static boolean isUserRightToLeft() {
        if (isUserRightToLeft == null) {
            updateUserRightToLeft();
        }
        return isUserRightToLeft.booleanValue();
	}
	
	public static void updateUserRightToLeft() {
		isUserRightToLeft = Boolean.getBoolean("bje.cp.rtl.user") ? Boolean.TRUE : Boolean.FALSE;
	}
	
	public static boolean isSystemRightToLeft() {
        if (isSystemRightToLeft == null) {
        	updateSystemRigthToLeft();
        }
		return isSystemRightToLeft.booleanValue();
	}
	
	public static void updateSystemRigthToLeft() {
		isSystemRightToLeft = Boolean.getBoolean("bje.cp.rtl.system") ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Image scaler: Set to 'true' for enabling image scaler debug messages.
	 */
	public static boolean SCALER_DEBUG = Boolean.getBoolean("bje.cp.sys.imgscale.zoom.debug");
	
	/**
	 * Image scaler: Scale all images exactly to design size?
	 */
	public static boolean SCALER_OVERZOOM_DISABLED = Boolean.getBoolean("bje.cp.sys.imgscale.zoom.fit");

    /**
     * Image scaler: Give preference to portrait orientation for overzoomed images (in %).
     */
	public static int SCALER_PORTRAIT_RATIO = Integer.getInteger("bje.cp.sys.imgscale.zoom.portraitratio", 130);
    
	/**
	 * Get optimized size for setBackgroundImage() to overzoom background image to avoid multiple zooming.
	 * @param location Filename/path to file
	 * @param width Displayable width
	 * @param height Displayable height
	 * @return Optimized image size
	 */
	public static QSize getScaledImageSize(String location, int width, int height) {
		QSize overSize = new QSize(width, height);
		if (SCALER_OVERZOOM_DISABLED) {
			return overSize;
		}
		KImageStream kStream = null;
		QImageReader imageReader = null;
		InputStream in = null;

		if (SCALER_DEBUG) {
			System.out.println("### getScaledImageSize(" + location + ", " + width + ", " + height + ")");
		}

		try {
			in = new FileInputStream(location);
			kStream = new KImageStream(in, "KUtils.getScaledImageSize(" + location + ")");
			imageReader = new QImageReader(kStream);
			QSize srcSize = null;

			if (imageReader.supportsOption(QImageIOHandler.ImageOption.Size)) {
				srcSize = imageReader.size();

				if (srcSize != null) {
					// best fit width
					int dw = width;
					// A source width of 0 throws ArithmeticException here, which the catch turns
					// into the unscaled size.
					int dh = (dw * srcSize.height()) / srcSize.width();

					if (SCALER_DEBUG) {
						System.out.println("# fitWidth [" + dw + "x" + dh + "] -> overzoom: " + (dh * 100 / height));
					}

					// For portrait sources, height is overzoomed by SCALER_PORTRAIT_RATIO percent;
					// with 130 and height 300, dh is 390 and dw follows the source ratio. A ratio
					// of 0 or less disables this rule.
					if (SCALER_PORTRAIT_RATIO > 0 && srcSize.width() < srcSize.height()) {
						// best fit height for portrait format
						dh = (height * SCALER_PORTRAIT_RATIO) / 100;
						dw = (dh * srcSize.width()) / srcSize.height();
						if (SCALER_DEBUG) {
							System.out.println("# fitPortrait [" + dw + "x" + dh + "] -> overzoom: " + (dw * 100 / width));
						}
					} else if (dh < height) {
						// oh, too small height: best fit height
						dh = height;
						dw = (dh * srcSize.width()) / srcSize.height();
						if (SCALER_DEBUG) {
							System.out.println("# fitHeight [" + dw + "x" + dh + "] -> overzoom: " + (dw * 100 / width));
						}
					}
					overSize = new QSize(dw, dh);
				}
			}
		} catch (Exception e) {
			System.err.println("### getScaledImageSize(" + location + ", " + width + ", " + height + ") caused an exception: "
					+ e);
			if (SCALER_DEBUG) {
				e.printStackTrace();
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
				in = null;
			}
			if (kStream != null) {
				kStream.dispose();
				kStream = null;
			}
			if (imageReader != null) {
				imageReader.dispose();
				imageReader = null;
			}
		}

		if (SCALER_DEBUG) {
			System.out.println("### getScaledImageSize(" + location + ") -> " + overSize);
		}
		return overSize;
	}

	public static void refQObject(QtJambiObject obj) {
		refQObject(null, obj);
	}

	/**
	 * Reading nativeId() touches the Java wrapper after the native call that used it, keeping it
	 * reachable until this point. Nothing is retained, and the call is skipped when
	 * KTest.EXPERIMENTAL is set or obj is null.
	 */
	public static void refQObject(String msg, QtJambiObject obj) {
		if (!KTest.EXPERIMENTAL && obj != null) {
			long handle = obj.nativeId();
			if (msg != null && KTest.DEBUG_PATH) {
				System.out.println("[refQObject]" + msg + handle);
			}
		}
	}
	
    public static void checkQObject(QtJambiObject obj) {
		if (obj != null && obj.nativeId() == 0) {
			Throwable stack = new Throwable("Object finalized: " + obj);
			Logger.error("Invalid QtJambiObject: " + obj, stack);
			if (isDebugOn()) {
				stack.printStackTrace();
			}
        }
	}
}
//!LINUXONLY-END!
