package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGradient;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Basic component.
 * The whole screen has a tree structure and each element may be container or a leaf.
 *
 */
public class KComponent extends QGraphicsItem {
	public static final boolean DEBUG = Boolean.getBoolean("cp.debug.comp");
	public static final boolean DEBUG_BOUNDS = Boolean.getBoolean("cp.debug.bounds");

	public static final int ALIGNMENT_HCENTER = Qt.AlignmentFlag.AlignHCenter.value();
	public static final int ALIGNMENT_VCENTER = Qt.AlignmentFlag.AlignVCenter.value();
	public static final int ALIGNMENT_LEFT = Qt.AlignmentFlag.AlignLeft.value();
	public static final int ALIGNMENT_RIGHT = Qt.AlignmentFlag.AlignRight.value();
	public static final int ALIGNMENT_TOP = Qt.AlignmentFlag.AlignTop.value();
	public static final int ALIGNMENT_BOTTOM = Qt.AlignmentFlag.AlignBottom.value();

	/**
	 * Visible property of a component has changed. This property is set through {@link KComponent#setVisible(boolean)} method.
	 */
	public static final int PROPERTY_VISIBLE = 1;

	/**
	 * Enabled property of a component has changed. This property is set through {@link KComponent#setEnabled(boolean)} method.
	 */
	public static final int PROPERTY_ENABLED = 2;

	/**
	 * Parent of this component has changed. Generally this happens when a new parent children pair has been added through
	 * {@link KComponent#add(KComponent)} method or removed through {@link KComponent#remove(KComponent)} methods.
	 */
	public static final int PROPERTY_PARENT_CHANGED = 4;

	/**
	 * None of the component setters or getters has been used but the children list has changed when
	 * a new component has been added or an old one has been removed.
	 */
	public static final int PROPERTY_CHILDREN_CHANGED = 8;

	/**
	 * Bounds of a component have changed. Fired from {@link KComponent#setBounds(double, double, double, double)}.
	 */
	public static final int PROPERTY_BOUNDS_CHANGED = 16;

	/**
	 * Image is drawn at center of component with no scaling.
	 */
	public static final int IMAGE_CENTERED = 0;

	/**
	 * Size (width and height) of the image is adjusted to the size of component it is set onto.
	 */
	public static final int IMAGE_STRETCHED = 1;


	private int accessLevel;

	protected QRectF boundingRect;
	public QFont font;
	private QFontMetricsF fontMetrics;

	private static final QBrush EMPTY_BRUSH = new QBrush();
	private QBrush backgroundBrush = EMPTY_BRUSH;
	private QBrush pressedBackgroundBrush = EMPTY_BRUSH;
	private QBrush disabledBackgroundBrush = EMPTY_BRUSH;

	public QColor foreground;
	public QColor pressedForeground;
	public QColor disabledForeground;

	public int backgroundImageDrawStyle = IMAGE_STRETCHED;

	private int childIndex = -1;

	private List propertyChangeListeners;

	protected boolean forUpdate;

	private boolean isDisposed;

	private boolean isHighlighted;

	private Boolean isRightToLeft;

	private boolean usesSystemLanguage;

	/**
	 * Parent kept alongside the Qt parent item.
	 */
	private KComponent parentItem;

	/**
	 * Children kept alongside the Qt child items.
	 */
	private Vector children = new Vector();

	private static boolean doNotRepaint = false;

	/**
	 * Bounds last returned by {@link #getBounds()}.
	 */
	protected QRectF cachedBounds;

	/**
	 * Global switch. While it is true, every repaint request is dropped without marking any
	 * component for a later update.
	 */
	public static void forceNoPaint(boolean doNotRepaint) {
		KComponent.doNotRepaint = doNotRepaint;
	}

	/**
	 * Constructor method. Calls init() to install the component UI defaults and listeners.
	 */
	public KComponent() {
		this(null);
	}

	/**
	 * Constructor method. Calls init() to install the component UI defaults and listeners.
	 * @param parentItem {@link QGraphicsItemInterface} - item's parent(null if no parent)
	 */
	public KComponent(QGraphicsItemInterface parentItem) {
		super(parentItem);

		this.boundingRect = new QRectF(0, 0, 1, 1);
		// Children are clipped to this item's shape.
		setFlag(GraphicsItemFlag.ItemClipsChildrenToShape, true);
		setCacheMode(CacheMode.ItemCoordinateCache, KUtils.DEFAULT_QSIZE);

		init();
	}

	/**
	 * initialization for component and ui.
	 */
	public void init() {
		if (getComponentUI() != null) {
			try {
				getComponentUI().installDefaults(this);
				getComponentUI().installListeners(this);
			}
			catch (Throwable ex) {
				throw ex;
			}
		}
	}

	/**
	 * Adds property change listener for the given event types.
	 * @param listener {@link KPropertyChangeListener}
	 * @param eventType <code>int</code> mask of the event types
	 */
	public void addPropertyChangeListener(KPropertyChangeListener listener, int eventType) {
		PropertyListener propertyListener = new PropertyListener(listener, eventType);
		if (propertyChangeListeners == null)
			propertyChangeListeners = new LinkedList();
		// Adding the same listener again with the same mask is ignored.
		if (!propertyChangeListeners.contains(propertyListener))
			propertyChangeListeners.add(propertyListener);
	}

	/**
	 * Remove specified property change listener
	 * @param listener {@link KPropertyChangeListener}
	 */
	public void removePropertyChangeListener(KPropertyChangeListener listener) {
		if (propertyChangeListeners == null)
			return;
		for (int i = 0; i < propertyChangeListeners.size(); i++) {
			PropertyListener propertyListener = (PropertyListener)propertyChangeListeners.get(i);
			if (propertyListener.listener == listener) {
				propertyChangeListeners.remove(i);
				break;
			}
		}
	}

	final protected void notifyPropertyChangeListeners(int eventType) {
		notifyPropertyChangeListeners(eventType, null, null);
	}

	final protected void notifyPropertyChangeListeners(int eventType, Object oldValue, Object newValue) {
		if (propertyChangeListeners != null) {
			KPropertyChangeEvent event = new KPropertyChangeEvent(this, eventType, oldValue, newValue);
			for (int i = 0; i < propertyChangeListeners.size(); i++) {
				PropertyListener propertyListener = (PropertyListener)propertyChangeListeners.get(i);
				// Delivered only when the listener's mask shares a bit with the event type. For
				// example, a mask of 3 receives visible (1) and enabled (2) events.
				if ((propertyListener.eventType & eventType) != 0)
					propertyListener.listener.propertyChange(event);
			}
		}
	}

	/**
	 * Set width of the component in cells.
	 * @param cellsNumber <code>int</code>
	 */
	public void setWidthInCells(int cellsNumber) {
		setWidth(GUIConstants.getCellWidth(cellsNumber));
	}

	/**
	 * Set height of the component in cells.
	 * @param cellsNumber <code>int</code>
	 */
	public void setHeightInCells(int cellsNumber) {
		setHeight(GUIConstants.getCellHeight(cellsNumber));
	}

	public void setSizeInCells(int cellsHorizontal, int cellsVertical) {
		setSize(GUIConstants.getCellWidth(cellsHorizontal), GUIConstants.getCellHeight(cellsVertical));
	}

	/**
	 * @param width <code>double</code> width of the component
	 * @param height <code>double</code> height of the component
	 */
	public void setSize(double width, double height) {
		setBounds(x(), y(), width, height);
	}

	/**
	 * @param size {@link QSizeF} to be set for the component
	 */
	public void setSize(QSizeF size) {
		setSize(size.width(), size.height());
		KUtils.refQObject(size);
	}

	/**
	 * Get the component size as a {@link QSizeF}. Use this instead of {@link #getWidth()} and {@link #getHeight()}
	 * combination to get both the values as one object.
	 * @return {@link QSizeF}
	 */
	public QSizeF getSize() {
		KUtils.checkQObject(boundingRect);
		return boundingRect.size();
	}

	/**
	 * Set the width of the component. Alias method for {@link #setSize(double, double)}
	 * @param width {@code double} component width
	 */
	public void setWidth(double width) {
		setSize(width, boundingRect.height());
		KUtils.refQObject(boundingRect);
	}

	/**
	 * Get the width of the component
	 * @return {@code double} width
	 */
	public double getWidth() {
		return boundingRect.width();
	}

	/**
	 * Set the height of the component. Alias method for {@link #setSize(double, double)}
	 * @param height {@code double} component height
	 */
	public void setHeight(double height) {
		setSize(boundingRect.width(), height);
		KUtils.refQObject(boundingRect);
	}

	/**
	 * Get the height of the component
	 * @return {@code double} height
	 */
	public double getHeight() {
		return boundingRect.height();
	}

	/**
	 * Set the top-left point position of the component.
	 * @param x {@code double} point's x coordinate
	 * @param y {@code double} point's y coordinate
	 */
	public void setLocation(double x, double y) {
		KUtils.checkQObject(boundingRect);
		setBounds(x, y, boundingRect.width(), boundingRect.height());
		KUtils.refQObject(boundingRect);
	}

	/**
	 * Set the top-left point position of the component.
	 * @param location {@link QPointF} point's location
	 */
	public void setLocation(QPointF location) {
		double x = location.x();
		double y = location.y();
		setLocation(x, y);
		KUtils.refQObject(location);
	}

	/**
	 * Get the top-left point position of the component.
	 * @return {@link QPointF} top-left point
	 */
	public QPointF getLocation() {
		return pos();
	}

	/**
	 * Shortcut method to get the x-coordinate of the component.
	 * Equals to {@link #getLocation()}.x() combination.
	 * @return {@code double} component's x-coordinate
	 */
	public double getX() {
		return x();
	}

	/**
	 * Shortcut method to get the y-coordinate of the component.
	 * Equals to {@link #getLocation()}.y() combination.
	 * @return {@code double} component's y-coordinate
	 */
	public double getY() {
		return y();
	}

	/**
	 * Sets bounding rect for the component. It will try to reuse existing bounds reference.
	 * @param bounds {@link QRectF} used to set bounds
	 */
	public void setBounds(QRectF bounds) {
		setBounds(bounds.x(), bounds.y(), bounds.width(), bounds.height());
		KUtils.refQObject(bounds);
	}

	/**
	 * Sets bounding rect for the component based on the arguments values.
	 * Width and height must not be less than 0.001.
	 *
	 * @param x x-position
	 * @param y y-position
	 * @param width
	 * @param height
	 */
	public void setBounds(double x, double y, double width, double height) {
		// Both sides must be at least 0.001, so zero, negative and NaN sizes are all rejected here
		// before any state changes. For example, (10, 0) throws with the attempted width and
		// height in the message.
		if (width < 0.001 || height < 0.001) {
			throw new IllegalArgumentException(
					this + " bounds values cannot be less than 0.001. " + "Tried to set (width: " + width
							+ ", height: " + height + ")");
		}
		// Only a change of size counts. This flag becomes the clearCache argument of repaintRect,
		// so a pure move repaints without refreshing item caches, while a resize clears them.
		boolean isChanged = boundingRect.width() != width || boundingRect.height() != height;
		double prevWidth = boundingRect.width();
		double prevHeight = boundingRect.height();
		QRectF prevRect = null;
		// The old scene rectangle has to be captured before the bounding rect and position change,
		// so the area the component leaves gets repainted together with the area it moves into.
		if (shouldRepaint()) {
			prevRect = sceneBoundingRect();
		}
		// The local bounding rect always starts at the origin. Position is kept separately by the
		// Qt item position, so x and y never go into this rect.
		boundingRect.setRect(0, 0, width, height);
		setPosition(x, y, isChanged, prevRect);
		KUtils.refQObject(prevRect);
		if (isChanged) {
			handleSizeChanged(prevWidth != width, prevHeight != height, prevWidth, prevHeight);
		}
		// Listeners are notified on every call, even when size and position are unchanged.
		notifyPropertyChangeListeners(PROPERTY_BOUNDS_CHANGED);
	}

	/**
	 * Called by {@link #setBounds(double, double, double, double)} after the size of the component
	 * has changed, so subclasses can lay out their children. It may run from the constructors of
	 * superclasses, before the fields of a subclass are set.
	 *
	 * @param isWidthChanged true if the width has changed
	 * @param isHeightChanged true if the height has changed
	 * @param prevWidth the width before the change
	 * @param prevHeight the height before the change
	 */
	protected void handleSizeChanged(boolean isWidthChanged, boolean isHeightChanged,
			double prevWidth, double prevHeight) {
	}

	/**
	 * Get item's bounds.
	 * @return {@link QRectF} representing the bounds in parent coordinates.
	 */
	public QRectF getBounds() {
		QRectF result = new QRectF(x(), y(), boundingRect.width(), boundingRect.height());
		cachedBounds = result;
		KUtils.refQObject(boundingRect);

		return result;
	}

	/**
	 * @param usesSystemLanguage <code>boolean</code>
	 */
	public void setUsesSystemLanguage(boolean usesSystemLanguage) {
		if (this.usesSystemLanguage == usesSystemLanguage)
			return;

		this.usesSystemLanguage = usesSystemLanguage;
		repaint();
	}

	/**
	 * @param rigthToLeft <code>boolean</code>
	 */
	public void setRTL(boolean rigthToLeft) {
		if (isRightToLeft != null && isRightToLeft.booleanValue() == rigthToLeft)
			return;

		isRightToLeft = rigthToLeft ? Boolean.TRUE : Boolean.FALSE;
		repaint();
	}

	/**
	 * Checks if this component is laid out right to left.
	 * @return <code>boolean</code> true when this component is right to left, false otherwise.
	 */
	public boolean isRTL() {
		return isRightToLeft != null ? isRightToLeft.booleanValue() : usesSystemLanguage ? KUtils.isSystemRightToLeft() : KUtils.isUserRightToLeft();
	}

	/**
	 * @param accessLevel <code>int</code> 
	 */
	public void setAccessLevel(int accessLevel) {
		if (this.accessLevel == accessLevel)
			return;

		this.accessLevel = accessLevel;
		repaint();
	}

	/**
	 * @return <code>int</code> 
	 */
	public int getAccessLevel() {
		return accessLevel;
	}

	/**
	 * {@inheritDoc}
	 * @see com.trolltech.qt.gui.QGraphicsItem#boundingRect()
	 */
	public QRectF boundingRect() {
		if (DEBUG_BOUNDS) {
			System.out.println("     ### getBounds() <" + dumpComp(this) + "> -> " + boundingRect);
		}
		return boundingRect;
	}

	/**
	 * @param newParent {@link KComponent}
	 */
	public void setParentItemCP(KComponent newParent) {
		if (DEBUG) {
			System.out.println("KComponent.setParentItemCP(" + dumpComp(newParent) + ") # " + dumpComp(this));
		}
		// The Qt parent is changed first. After that this component is moved from the old parent's
		// children list to the new one, and the parentItem field is updated last, because it still
		// names the old parent during the removal.
		setParentItem(newParent);
		if (parentItem != null)
			parentItem.children.remove(this);
		if (newParent != null)
			newParent.children.add(this);
		parentItem = newParent;
	}

	/**
	 * @see com.trolltech.qt.gui.QGraphicsItem#parentItem()
	 */
	public QGraphicsItemInterface parentItemCP() {
		return parentItem;
	}

	/**
	 * @return {@link List} of {@link KComponent} children
	 */
	public List childItemsCP() {
		return children;
	}

	/**
	 * Alias method.Returns parent item only if it is {@link KComponent}.
	 * @return {@link KComponent}
	 */
	public KComponent getParent() {
		QGraphicsItemInterface parentItem = parentItemCP();
		return parentItem instanceof KComponent ? (KComponent)parentItem : null;
	}

	/**
	 * Add child component.
	 * @param component {@link KComponent} child to be appended
	 */
	public void add(KComponent component) {
		if (DEBUG) {
			System.out.println("KComponent.add(" + dumpComp(component) + ") # " + dumpComp(this));
		}
		if (component == null) {
			throw new IllegalArgumentException("Cannot add null child");
		}

		// The previous parent is read before reparenting so it can be passed as the old value in
		// the PROPERTY_PARENT_CHANGED event.
		QGraphicsItemInterface parentItem = component.parentItemCP();
		component.setParentItemCP(this);
		component.repaint();

		//fire property change event
		component.notifyPropertyChangeListeners(KComponent.PROPERTY_PARENT_CHANGED, parentItem, this);
		notifyPropertyChangeListeners(KComponent.PROPERTY_CHILDREN_CHANGED);
	}

	/**
	 * Remove component from parent component children list.
	 * @param component {@link KComponent}
	 */
	public void remove(KComponent component) {
		remove(component, false);
		notifyPropertyChangeListeners(KComponent.PROPERTY_CHILDREN_CHANGED);
	}

	/**
	 * Remove component from children list.
	 * @param component {@link KComponent}
	 */
	protected void remove(KComponent component, boolean disposeComponent) {
		if (DEBUG) {
			System.out.println("KComponent.remove(" + dumpComp(component) + ") # " + dumpComp(this));
		}
		if (component == null) {
			throw new IllegalArgumentException("Cannot remove null child");
		}

		//remove from list
		KComponent parent = component.getParent();
		// Only a direct child of this component is removed. Any other component, including one
		// with a different parent, is silently ignored.
		if (this == parent) {
			// The child's bounds are captured before it is detached, because repaint maps them
			// through this component to clear the area the child covered.
			QRectF compRect = component.getBounds();
			component.setParentItemCP(null);
			if (component.scene() != null) {
				((KScene)component.scene()).removeItem(component, false);
			}
			// After removal the child index goes back to -1, the same value a component has when
			// it is first created.
			component.childIndex = -1;

			repaint(compRect);
			//kill helper objects
			if (disposeComponent) {
				component.releaseTree();
			}
			//fire property change event
			component.notifyPropertyChangeListeners(KComponent.PROPERTY_PARENT_CHANGED, this, null);
			KUtils.refQObject(compRect);
		}
	}

	/**
	 * Remove component with the specified list index number
	 * @param index index number of the child to remove
	 */
	public void remove(int index) {
		List childItems = childItemsCP();
		// A negative index is not filtered out here.
		if (childItems != null && childItems.size() > index) {
			remove((KComponent)childItems.get(index), false);
			notifyPropertyChangeListeners(KComponent.PROPERTY_CHILDREN_CHANGED);
		}
	}

	/**
	 * Removes all the children of this component!
	 */
	public void removeAll() {
		removeAll(false);
	}

	/**
	 * Removes all children of this component.
	 */
	protected void removeAll(boolean dispose) {
		List childItems = childItemsCP();
		if (childItems != null) {
			while (childItems.size() > 0) {
				// Each child is taken off the list before remove is called. Because that child's
				// getParent still returns this component, remove detaches it from the scene.
				remove((KComponent)childItems.remove(0), dispose);
			}
			notifyPropertyChangeListeners(KComponent.PROPERTY_CHILDREN_CHANGED);
		}
	}

	/**
	 * Get this item's children.
	 * @return {@link List}
	 */
	public List getChildren() {
		return childItemsCP();
	}

	/**
	 * Get the child specified by the list index.
	 * @return {@link KComponent}
	 */
	public KComponent getChild(int index) {
		List childItems = childItemsCP();
		// An out-of-range index returns null instead of throwing.
		return index >= 0 && index < childItems.size() ? (KComponent)childItems.get(index) : null;
	}

	/**
	 * @return {@link KComponentUI}
	 */
	public KComponentUI getComponentUI() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see com.trolltech.qt.gui.QGraphicsItem#paint(com.trolltech.qt.gui.QPainter, com.trolltech.qt.gui.QStyleOptionGraphicsItem, com.trolltech.qt.gui.QWidget)
	 */
	public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
		// A disposed component paints nothing, because release has already cleared its fields.
		if (isDisposed) {
			return;
		}

		try {
			if (KTest.DEBUG_PAINT) {
				System.out.println("paint: " + dumpComp(this));
			}
			// This item's shape is intersected with any clip already on the painter. If the
			// intersection is empty, painting stops there because nothing visible would be drawn.
			QPainterPath clipPath = shape();
			QPainterPath painterPath = painter.clipPath();
			if (painterPath != null && !painterPath.isEmpty()) {
				clipPath = clipPath.intersected(painterPath);
				KUtils.refQObject(painterPath);
				if (clipPath.isEmpty()) {
					return;
				}
			}
			if (KTest.DEBUG_PATH) {
				System.out.println("paint: " + dumpComp(this) + " setClipPath: QPainterPath@" + clipPath.nativeId());
				KUtils.checkQObject(painterPath);
				KUtils.checkQObject(clipPath);
				KUtils.checkQObject(painter);
			}
			painter.setClipPath(clipPath);
			KComponentUI componentUI = getComponentUI();
			if (componentUI != null) {
				componentUI.paint(painter, this);
			}
			KUtils.refQObject(painterPath);
			KUtils.refQObject(painter);
			if (KTest.DEBUG_PATH) {
				KUtils.refQObject("paint: +" + dumpComp(this) + " handle=QPainterPath@", clipPath);
			}
			else {
				KUtils.refQObject(clipPath);
			}
		}
		catch (Throwable ex) {
			Logger.error("Exception in paint: " + dumpComp(this), ex);
			if (KUtils.isDebugOn()) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @param rect {@link QRectF} scene area to repaint
	 * @param clearCache <code>boolean</code> whether the item caches of the tree are refreshed
	 */
	protected void repaintRect(final QRectF rect, final boolean clearCache) {
		if (doNotRepaint) {
			return;
		}
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// The same visibility, activity, disposal and viewport test as shouldRepaint,
					// checked again when the runnable runs. When it fails, forUpdate is set so a
					// later updateTree on this item refreshes its cache.
					if ((!KUtils.isLinux() && isVisible() || isActiveCP()) && !isDisposed() && KUtils.getViewport() != null) {
						// Scene coordinates are truncated to ints for the viewport update. For
						// example, a rect at x 10.7 with width 5.9 becomes x 10 and width 5.
						final int xx = (int)rect.x();
						final int yy = (int)rect.y();
						final int ww = (int)rect.width();
						final int hh = (int)rect.height();

						if (clearCache) {
							if (KTest.DEBUG_UPDATE) {
								System.out.println("..................................repaint :" + dumpComp(KComponent.this));
							}
							forUpdate = true;
							// The tree walk only refreshes items whose forUpdate flag is set.
							// Setting it on this component first makes sure its own cache is
							// rebuilt as well.
							updateTree(KComponent.this);
							KUtils.getViewport().update(xx, yy, ww, hh);
						}
						else {
							if (KTest.DEBUG_UPDATE) {
								System.out.println("..................................position:" + dumpComp(KComponent.this));
							}
							KUtils.getViewport().update(xx, yy, ww, hh);
						}

					}
					else {
						forUpdate = true;
					}
					KUtils.refQObject(rect);
				}
				catch (Throwable ex) {
					Logger.error("Exception in repaintRect!", ex);
					if (KUtils.isDebugOn()) {
						ex.printStackTrace();
					}
				}
			}
		};
		// On the Qt main thread the repaint runs right away. Any other thread logs an error and
		// queues the work with invokeLater.
		if (KUtils.isQTMainThread()) {
			runnable.run();
		}
		else {
			Logger.error("call to repaint outside qt thread", new IllegalStateException());
			QCoreApplication.invokeLater(new RepaintRectRunnable(this, runnable));
		}
	}

	/**
	 * Returns false while painting is globally suppressed. On Linux only active components pass,
	 * and elsewhere visible ones also pass. A false result leaves forUpdate set, so the cache is
	 * refreshed on a later repaint.
	 */
	protected boolean shouldRepaint() {
		if (doNotRepaint) {
			return false;
		}
		boolean result = (!KUtils.isLinux() && isVisible() || isActiveCP()) && !isDisposed() && KUtils.getViewport() != null;
		if (!result) {
			forUpdate = true;
		}
		return result;
	}

	/**
	 * Recursive update of the tree.
	 * @param item {@link QGraphicsItem}
	 */
	protected void updateTree(final QGraphicsItem item) {
		// Only flagged components are refreshed. The flag is cleared before the cache is rebuilt
		// at the item's truncated size, for example 100.6 by 20.2 becomes 100 by 20.
		if (item instanceof KComponent && ((KComponent)item).forUpdate) {
			((KComponent)item).forUpdate = false;
			KUtils.checkQObject(item);
			QRectF br = item.boundingRect();
			QSize updateSize = new QSize((int)br.width(), (int)br.height());
			item.setCacheMode(CacheMode.ItemCoordinateCache, updateSize);
			item.update(KUtils.DEFAULT_QRECTF);
			if (KTest.DEBUG_PATH) {
				KUtils.refQObject("updateTree: +" + dumpComp(this) + " ref: updateSize=QSize@", updateSize);
			}
			else {
				KUtils.refQObject(updateSize);
			}
		}
		// KComponent children come from this class's own children list, and other items use their
		// Qt children. This keeps the walk in line with add and remove.
		Iterator iterator = (item instanceof KComponent ? ((KComponent)item).childItemsCP() : item.childItems()).iterator();
		while (iterator.hasNext()) {
			Object child = iterator.next();
			if (child instanceof QGraphicsItem) {
				QGraphicsItem it = (QGraphicsItem)child;
				updateTree(it);
				KUtils.refQObject(it);
			}
		}
	}

	/**
	 * Sets the component to be repainted.
	 */
	public void repaint() {
		if (doNotRepaint) {
			return;
		}
		if (!KUtils.isQTMainThread()) {
			Logger.error("call to repaint outside qt thread", new IllegalStateException());
			QCoreApplication.invokeLater(new RepaintRunnable(this));
		}
		else {
			if (shouldRepaint()) {
				final QRectF sceneBounds = sceneBoundingRect();
				repaintRect(sceneBounds, true);
				if (KTest.DEBUG_PATH) {
					KUtils.refQObject("repaint: +" + dumpComp(this) + " ref: sceneBounds=QRectF@", sceneBounds);
				}
				else {
					KUtils.refQObject(sceneBounds);
				}
			}
		}
	}

	/**
	 * Sets the component to repaint with the specified bounds.
	 * @param bounds {@link QRectF} to repaint
	 */
	public void repaint(final QRectF bounds) {
		if (bounds == null) {
			return;
		}
		if (!KUtils.isQTMainThread()) {
			Logger.error("call to repaint outside qt thread", new IllegalStateException());
			QCoreApplication.invokeLater(new RepaintBoundsRunnable(this, bounds));
		}
		else {
			if (shouldRepaint()) {
				// The bounds are in item coordinates and are mapped to a scene rectangle before
				// the viewport is updated.
				QRectF rect = mapToScene(bounds.x(), bounds.y(), bounds.width(), bounds.height()).boundingRect();
				repaintRect(rect, true);
				if (KTest.DEBUG_PATH) {
					KUtils.refQObject("repaint: +" + dumpComp(this) + " ref: QRectF@", rect);
				}
				else {
					KUtils.refQObject(rect);
				}
			}
		}
	}

	/**
	 * Repaints the scene area covered by this component.
	 */
	public void repaintGeometry() {
		if (!KUtils.isQTMainThread()) {
			Logger.error("call to repaint outside qt thread", new IllegalStateException());
			QCoreApplication.invokeLater(new RepaintGeometryRunnable(this));
		}
		else {
			if (shouldRepaint()) {
				QRectF rect = sceneBoundingRect();
				repaintRect(rect, true);
				KUtils.refQObject(rect);
			}
		}
	}

	/**
	 * Sets the new position for this component. The set position is relative to this component's parent.
	 * @param x <code>double</code> point's x coordinate
	 * @param y <code>double</code> point's y coordinate
	 */
	public void setPosition(double x, double y) {
		QRectF prevRect = null;
		if (shouldRepaint()) {
			prevRect = sceneBoundingRect();
		}
		setPosition(x, y, false, prevRect);
		KUtils.refQObject(prevRect);
	}

	/**
	 * @param point {@link QPointF} 
	 */
	public void setPosition(QPointF point) {
		QRectF prevRect = null;
		if (shouldRepaint()) {
			prevRect = sceneBoundingRect();
		}
		setPosition(point.x(), point.y(), false, prevRect);
		KUtils.refQObject(prevRect);
	}

	/**
	 * Set position of the component
	 * @param x <code>double</code> x coordinate
	 * @param y <code>double</code> y coordinate
	 * @param noCache <code>boolean</code> whether the item caches are refreshed on repaint
	 * @param prevRect {@link QRectF} previous scene bounds to repaint as well, may be null
	 */
	protected void setPosition(double x, double y, boolean noCache, QRectF prevRect) {
		setPos(x, y);
		if (shouldRepaint()) {
			// The new scene rectangle is united with the previous one so that both the area left
			// behind and the area moved into are repainted.
			QRectF rect = prevRect != null ? sceneBoundingRect().united(prevRect) : sceneBoundingRect();
			repaintRect(rect, noCache);
			KUtils.refQObject(rect);
			KUtils.refQObject(prevRect);
		}
	}

	/**
	 * @param x <code>double</code>
	 */
	public void setPositionX(double x) {
		// The old rectangle is only taken when repainting is possible. shouldRepaint is checked
		// again after the move because it depends on the item's state.
		boolean doRepaint = shouldRepaint();
		QRectF prevRect = null;
		if (doRepaint) {
			prevRect = sceneBoundingRect();
		}
		setX(x);
		if (shouldRepaint()) {
			QRectF rect = prevRect != null ? sceneBoundingRect().united(prevRect) : sceneBoundingRect();
			repaintRect(rect, false);
			KUtils.refQObject(rect);
			KUtils.refQObject(prevRect);
		}
	}

	/**
	 * @param y <code>double</code>
	 */
	public void setPositionY(double y) {
		boolean doRepaint = shouldRepaint();
		QRectF prevRect = null;
		if (doRepaint) {
			prevRect = sceneBoundingRect();
		}
		setY(y);
		if (shouldRepaint()) {
			QRectF rect = prevRect != null ? sceneBoundingRect().united(prevRect) : sceneBoundingRect();
			repaintRect(rect, false);
			KUtils.refQObject(rect);
			KUtils.refQObject(prevRect);
		}
	}

	/**
	 * @return {@link QFont} of the component
	 */
	public QFont getFont() {
		return font;
	}

	/**
	 * Set font for the component. Existing font metrics are recreated for the new font.
	 * @param font {@link QFont}
	 */
	public void setFont(QFont font) {
		// Setting an equal font does nothing. A null font is always accepted and triggers a
		// repaint.
		if (font != null && font.equals(this.font))
			return;
		this.font = font;
		// The metrics are rebuilt only if they have already been created. Otherwise getFontMetrics
		// creates them lazily from the current font.
		if (fontMetrics != null) {
			fontMetrics.dispose();
			fontMetrics = new QFontMetricsF(font);
		}
		repaint();
	}

	/**
	 * Set component font size in pixels
	 * @param pixelSize <code>int</code> font size
	 */
	public void setFontSize(int pixelSize) {
		// Non-positive sizes and the current pixel size are ignored. The font is cloned before it
		// is changed so the shared font object stays unmodified.
		if (font != null && font.pixelSize() == pixelSize || pixelSize <= 0)
			return;
		font = font != null ? font.clone() : new QFont();
		font.setPixelSize(pixelSize);
		if (fontMetrics != null) {
			fontMetrics.dispose();
			fontMetrics = new QFontMetricsF(font);
		}
		repaint();
	}

	/**
	 * @return {@link QFontMetricsF}
	 */
	public QFontMetricsF getFontMetrics() {
		if (fontMetrics == null) {
			fontMetrics = new QFontMetricsF(font);
		}
		return fontMetrics;
	}

	/**
	 * Get brush for the background.
	 * @return {@link QBrush}
	 */
	public QBrush getBackgroundBrush() {
		return backgroundBrush;
	}

	/**
	 * Set brush for background.
	 * @param backgroundBrush {@link QBrush}
	 */
	public void setBackgroundBrush(QBrush backgroundBrush) {
		QBrush bgBrush = this.backgroundBrush;
		this.backgroundBrush = backgroundBrush;
		repaint();
		KUtils.refQObject(bgBrush);
		KUtils.refQObject(backgroundBrush);
	}

	/**
	 * Set the color to be the {@link QBrush} backgorund.
	 * @param backgroundColor {@link QColor}
	 */
	public void setBackground(QColor backgroundColor) {
		backgroundBrush = updateBrush(backgroundBrush, backgroundColor);
		repaint();
	}

	/**
	 * Set the image to be the {@link QBrush} backgorund.
	 * @param backgroundImage {@link QPixmap}
	 */
	public void setBackground(QPixmap backgroundImage) {
		backgroundBrush = updateBrush(backgroundBrush, backgroundImage);
		repaint();
	}

	/**
	 * Set the gradient to be the {@link QBrush} backgorund.
	 * @param backgroundGradient {@link QGradient}
	 */
	public void setBackground(QGradient backgroundGradient) {
		backgroundBrush = updateBrush(backgroundBrush, backgroundGradient);
		repaint();
	}

	/**
	 * Get the pressed background {@link QBrush}
	 * @return {@link QBrush}
	 */
	public QBrush getPressedBackgroundBrush() {
		return pressedBackgroundBrush;
	}

	/**
	 * Set the pressed background color.
	 * @param pressedBackgroundColor {@link QColor}
	 */
	public void setPressedBackground(QColor pressedBackgroundColor) {
		pressedBackgroundBrush = updateBrush(pressedBackgroundBrush, pressedBackgroundColor);
		repaint();
	}

	/**
	 * Set the pressed background image.
	 * @param pressedBackgroundImage {@link QPixmap}
	 */
	public void setPressedBackground(QPixmap pressedBackgroundImage) {
		pressedBackgroundBrush = updateBrush(pressedBackgroundBrush, pressedBackgroundImage);
		repaint();
	}

	/**
	 * Set the pressed background gradient.
	 * @param pressedBackgroundGradient {@link QGradient}
	 */
	public void setPressedBackground(QGradient pressedBackgroundGradient) {
		pressedBackgroundBrush = updateBrush(pressedBackgroundBrush, pressedBackgroundGradient);
		repaint();
	}

	/**
	 * @param pressedBackgroundBrush <code>QBrush</code>
	 */
	public void setPressedBackgroundBrush(QBrush pressedBackgroundBrush) {
		this.pressedBackgroundBrush = pressedBackgroundBrush;
		repaint();
	}

	/**
	 * @return {@link QBrush} of the disabled background
	 */
	public QBrush getDisabledBackgroundBrush() {
		return disabledBackgroundBrush;
	}

	/**
	 * Sets the disabled background brush using the {@link QColor} as source.
	 * @param disabledBackgroundColor {@link QColor}
	 */
	public void setDisabledBackground(QColor disabledBackgroundColor) {
		disabledBackgroundBrush = updateBrush(disabledBackgroundBrush, disabledBackgroundColor);
		repaint();
	}

	/**
	 * Sets the disabled background brush using the {@link QPixmap} as source.
	 * @param disabledBackgroundImage {@link QPixmap}
	 */
	public void setDisabledBackground(QPixmap disabledBackgroundImage) {
		disabledBackgroundBrush = updateBrush(disabledBackgroundBrush, disabledBackgroundImage);
		repaint();
	}

	/**
	 * Sets the disabled background brush using the {@link QGradient} as source.
	 * @param disabledBackgroundGradient {@link QGradient}
	 */
	public void setDisabledBackground(QGradient disabledBackgroundGradient) {
		disabledBackgroundBrush = updateBrush(disabledBackgroundBrush, disabledBackgroundGradient);
		repaint();
	}

	/**
	 * Sets the disabled background brush
	 * @param disabledBackgroundBrush {@link QBrush}
	 */
	public void setDisabledBackgroundBrush(QBrush disabledBackgroundBrush) {
		this.disabledBackgroundBrush = disabledBackgroundBrush;
		repaint();
	}

	/**
	 * Get the forcenground {@link QColor} used for painting fonts.
	 * @return {@link QColor}
	 */
	public QColor getForeground() {
		return foreground;
	}

	/**
	 * Set the foreground {@link QColor} used for painting fonts.
	 * @param foreground {@link QColor}
	 */
	public void setForeground(QColor foreground) {
		if (foreground != null && foreground.equals(this.foreground))
			return;
		this.foreground = foreground;
		repaint();
	}

	/**
	 * Gets the disabled foreground color.
	 * @return {@link QColor} disabled foreground color.
	 */
	public QColor getDisabledForeground() {
		return disabledForeground;
	}

	/**
	 * Sets the disabled foreground color.
	 * @param disabledForeground specified disabled foreground color.
	 */
	public void setDisabledForeground(QColor disabledForeground) {
		if (disabledForeground != null && disabledForeground.equals(this.disabledForeground))
			return;
		this.disabledForeground = disabledForeground;
		repaint();
	}

	/**
	 * @return {@link QColor}
	 */
	public QColor getPressedForeground() {
		return pressedForeground;
	}

	/**
	 * @param pressedForeground {@link QColor}
	 */
	public void setPressedForeground(QColor pressedForeground) {
		if (pressedForeground != null && pressedForeground.equals(this.pressedForeground))
			return;
		this.pressedForeground = pressedForeground;
		repaint();
	}

	/**
	 * @return <code>int</code>
	 */
	public int getBackgroundImageDrawStyle() {
		return backgroundImageDrawStyle;
	}

	/**
	 * @param backgroundImageDrawStyle <code>int</code>
	 */
	public void setBackgroundImageDrawStyle(int backgroundImageDrawStyle) {
		if (this.backgroundImageDrawStyle == backgroundImageDrawStyle)
			return;
		this.backgroundImageDrawStyle = backgroundImageDrawStyle;
		repaint();
	}

	/**
	 * @param isHighlighted <code>boolean</code>
	 */
	public void setHighlighted(boolean isHighlighted) {
		if (this.isHighlighted != isHighlighted) {
			this.isHighlighted = isHighlighted;
			repaint();
		}
	}

	/**
	 * @return <code>boolean</code>
	 */
	public boolean isHighlighted() {
		return isHighlighted;
	}

	/**
	 * @return <code>int</code>
	 */
	public int getChildIndex() {
		return childIndex;
	}

	/**
	 * @param childIndex <code>int</code>
	 */
	protected void setChildIndex(int childIndex) {
		this.childIndex = childIndex;
	}

	/**
	 * {@inheritDoc}
	 * @see com.trolltech.qt.gui.QGraphicsItem#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		// The Qt visibility is always applied. The repaint and the event happen only when the
		// value actually changes, and the repaint only when the component is active.
		boolean old = isVisible();
		super.setVisible(visible);
		if (old == visible)
			return;
		if (isActiveCP()) {
			repaint();
		}
		notifyPropertyChangeListeners(PROPERTY_VISIBLE);
	}

	public void setEnabled(boolean enabled) {
		boolean old = isEnabled();
		super.setEnabled(enabled);
		if (old == enabled)
			return;
		if (isActiveCP()) {
			repaint();
		}
		notifyPropertyChangeListeners(PROPERTY_ENABLED);
	}

	/**
	 * @see com.trolltech.qt.gui.QGraphicsItemInterface#setOpacity(double)
	 */
	public void setOpacity(double opacity) {
		// Unlike setVisible, no change check is made and no listener event is fired.
		super.setOpacity(opacity);
		if (isActiveCP()) {
			repaint();
		}
	}

	/**
	 * Returns true if all of the background is filled.
	 */
	protected boolean isOpaque() {
		return true;
	}

	/**
	 * @param item {@link QGraphicsItemInterface} item to check, or null to check all items in the scene
	 * @param excludeItem {@link QGraphicsItem} item skipped together with its descendants
	 */
	public boolean isObscuredBy(QGraphicsItemInterface item, QGraphicsItem excludeItem) {
		if (item == null) {
			QRectF sbRect = sceneBoundingRect();
			Iterator iterator = ((QGraphicsScene)KUtils.getScene()).items(sbRect.x(), sbRect.y(), sbRect.width(), sbRect.height(),
					Qt.ItemSelectionMode.IntersectsItemBoundingRect).iterator();
			KUtils.refQObject(sbRect);
			while (iterator.hasNext()) {
				item = (QGraphicsItemInterface)iterator.next();
				// The excluded item and all of its descendants are skipped when searching the
				// scene for a cover.
				if (item != excludeItem && !KUtils.isItemAncestorOf(excludeItem, item)) {
					boolean obscured = checkObscuredBy(item);
					if (obscured) {
						return true;
					}
				}
			}
			return false;
		}
		else {
			return checkObscuredBy(item);
		}
	}

	/**
	 * @param item {@link QGraphicsItemInterface}
	 */
	public boolean isObscuredBy(QGraphicsItemInterface item) {
		if (item == null) {
			QRectF sbRect = sceneBoundingRect();
			Iterator iterator = ((QGraphicsScene)KUtils.getScene()).items(sbRect.x(), sbRect.y(), sbRect.width(), sbRect.height(),
					Qt.ItemSelectionMode.IntersectsItemBoundingRect).iterator();
			KUtils.refQObject(sbRect);
			while (iterator.hasNext()) {
				item = (QGraphicsItemInterface)iterator.next();
				boolean obscured = checkObscuredBy(item);
				if (obscured) {
					return true;
				}
			}
			return false;
		}
		else {
			return checkObscuredBy(item);
		}
	}

	/**
	 * @param item {@link QGraphicsItemInterface}
	 */
	private boolean checkObscuredBy(QGraphicsItemInterface item) {
		// Self, transparent components, and items in the same ancestor chain never count as
		// covering this component.
		if (item == null || this == item) {
			return false;
		}
		else if (item instanceof KComponent && !((KComponent)item).isOpaque()) {
			return false;
		}
		else if (KUtils.isItemAncestorOf(this, item) || KUtils.isItemAncestorOf(item, this)) {
			return false;
		}
		//check if rectangles of the two elements intersect
		QRectF sbr = sceneBoundingRect();
		if (!item.sceneBoundingRect().intersects(sbr)) {
			KUtils.refQObject(sbr);
			return false;
		}
		else {
			KUtils.refQObject(sbr);
			QGraphicsItemInterface itemParent;
			QGraphicsItemInterface currentParent;
			List itemHierarchy = KUtils.getItemHierarchy(item);
			List currentHierarchy = KUtils.getItemHierarchy(this);
			// Both ancestor chains are walked together until they first differ. Those two
			// diverging ancestors decide the order, so a child is compared through the branch of
			// its parent.
			for (Iterator itemHierarchyIterator = itemHierarchy.iterator(), currentHierarchyIterator = currentHierarchy
					.iterator(); itemHierarchyIterator.hasNext()
					&& currentHierarchyIterator.hasNext();) {
				itemParent = (QGraphicsItemInterface)itemHierarchyIterator.next();
				currentParent = (QGraphicsItemInterface)currentHierarchyIterator.next();
				if (itemParent != currentParent) {
					return itemObscuresOther(itemParent, currentParent);
				}
			}
			return false;
		}
	}

	/**
	 * @param item {@link QGraphicsItemInterface}
	 * @param other {@link QGraphicsItemInterface}
	 */
	private static boolean itemObscuresOther(QGraphicsItemInterface item, QGraphicsItemInterface other) {
		// A higher z value wins. With equal z values, the sibling order among the common parent's
		// children, or the scene items when there is no parent, decides.
		if (item.zValue() > other.zValue()) {
			return true;
		}
		else if (item.zValue() < other.zValue()) {
			return false;
		}
		QGraphicsItemInterface parentItem = KUtils.getParentItem(item);
		List children = null;
		if (parentItem == null) {
			children = ((QGraphicsScene)KUtils.getScene()).items();
		}
		else {
			children = KUtils.getChildItems(parentItem);
		}
		int result = compareInChildOrder(children, item, other);
		return result > 0;
	}

	/**
	 * @param children {@link List}
	 * @param item1 {@link QGraphicsItemInterface}
	 * @param item2 {@link QGraphicsItemInterface}
	 * @return <code>int</code>
	 */
	private static int compareInChildOrder(List children, QGraphicsItemInterface item1, QGraphicsItemInterface item2) {
		if (item1 == item2) {
			return 0;
		}
		QGraphicsItemInterface current;
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			current = (QGraphicsItemInterface)iterator.next();
			if (current == item1) {
				return -1;
			}
			else if (current == item2) {
				return 1;
			}
		}
		// Reached when neither item is in the list. The list is expected to always contain the
		// diverging ancestors.
		throw new IllegalArgumentException();

	}

	/**
	 * Removes the component's listeners and releases the resources it holds.
	 */
	protected void release() {
		if (DEBUG) {
			System.out.println("release() # " + dumpComp(this));
		}
		// After release the fields are null, so most getters and setters will fail. The isDisposed
		// flag set at the end makes paint and destroy return early.
		boundingRect = null;
		font = null;
		if (fontMetrics != null) {
			fontMetrics.dispose();
			fontMetrics = null;
		}
		if (propertyChangeListeners != null) {
			propertyChangeListeners.clear();
			propertyChangeListeners = null;
		}
		QPixmap pix;
		// Cached pixmaps held by KBrush backgrounds are released explicitly, because clearing the
		// brush fields alone would not release them.
		if (backgroundBrush != null && backgroundBrush instanceof KBrush) {
			pix = ((KBrush)backgroundBrush).getPixmap();
			if (pix != null && pix instanceof KCachedPixmap) {
				((KCachedPixmap)pix).release();
			}
		}
		if (pressedBackgroundBrush != null && pressedBackgroundBrush instanceof KBrush) {
			pix = ((KBrush)pressedBackgroundBrush).getPixmap();
			if (pix != null && pix instanceof KCachedPixmap) {
				((KCachedPixmap)pix).release();
			}
		}
		if (disabledBackgroundBrush != null && disabledBackgroundBrush instanceof KBrush) {
			pix = ((KBrush)disabledBackgroundBrush).getPixmap();
			if (pix != null && pix instanceof KCachedPixmap) {
				((KCachedPixmap)pix).release();
			}
		}

		backgroundBrush = null;
		pressedBackgroundBrush = null;
		disabledBackgroundBrush = null;

		foreground = null;
		pressedForeground = null;
		disabledForeground = null;

		if (children != null) {
			children.removeAllElements();
			children = null;
		}
		parentItem = null;

		// The graphics effect is detached before it is disposed, so the item never keeps a
		// reference to a disposed effect.
		if (!isDisposed) {
			//release graphics effect
			final QGraphicsEffect effect = graphicsEffect();
			if (effect != null) {
				//dispose
				setGraphicsEffect(null);
				effect.dispose();
			}
		}

		KUpdateBroker.get().remove(this);

		isDisposed = true;
		if (DEBUG) {
			System.out.println("release() # finished on " + dumpComp(this));
		}
	}

	/**
	 * Recursively releases all the children of this component and then the component itself.
	 */
	private void releaseTree() {
		if (DEBUG) {
			System.out.println("releaseTree() # " + dumpComp(this));
		}
		try {
			// Children are released depth first, before this component. One failure is logged, and
			// it stops the rest of this subtree.
			Iterator iterator = children.iterator();
			while (iterator.hasNext()) {
				((KComponent)iterator.next()).releaseTree();
			}
			release();
		}
		catch (Exception ex) {
			Logger.error("Exception in releaseTree!", ex);
			if (KUtils.isDebugOn()) {
				ex.printStackTrace();
			}
		}
		if (DEBUG) {
			System.out.println("releaseTree() finished # " + dumpComp(this));
		}
	}

	/**
	 * Remove the component from its parent or scene and release it along with its whole subtree.
	 */
	public void destroy() {
		if (isDisposed()) {
			return;
		}

		try {
			KComponent parent = getParent();
			if (DEBUG) {
				System.out.println("KComponent.destroy() / " + dumpComp(this) + " parent=" + dumpComp(parent));
			}
			// A parented component is detached through its parent. A top-level one is removed from
			// the scene, and its old scene area is refreshed using the rectangle taken before
			// removal.
			if (parent != null) {
				parent.remove(this, false);
			}
			else {
				KScene scene = (KScene)scene();
				if (scene != null) {
					QRectF rect = sceneBoundingRect();
					int xx = (int)rect.x();
					int yy = (int)rect.y();
					int ww = (int)rect.width();
					int hh = (int)rect.height();
					scene().removeItem(this);
					KUtils.getViewport().update(xx, yy, ww, hh);
					KUtils.refQObject(rect);
				}
			}
		}
		catch (Exception ex) {
			Logger.error("Exception in destroy!", ex);
			if (KUtils.isDebugOn()) {
				ex.printStackTrace();
			}
		}
		// The subtree is released even if detaching failed.
		releaseTree();
	}

	/**
	 * Determines if the component is disposed.
	 * @return <code>boolean</code> true when this component is disposed and ready for GC. False otherwise.
	 */
	public boolean isDisposed() {
		return isDisposed;
	}

	public String toString() {
		return "KComponent [class=" + getClass().getName() + ", hash=" + hashCode() + "]";
	}

	/**
	 * @param brush {@link QBrush}
	 * @param newValue {@link QColor} 
	 */
	private QBrush updateBrush(QBrush brush, QColor newValue) {
		// A color never replaces a non-null pixmap brush or a gradient brush. Only a plain brush
		// changes, and null gives NoBrush.
		if (brush instanceof KBrush && ((KBrush)brush).getPixmap() != null && !((KBrush)brush).getPixmap().isNull()) {
			return brush;
		}
		else if (brush.gradient() != null) {
			return brush;
		}
		else {
			return newValue == null ? QBrush.NoBrush : new QBrush(newValue);
		}
	}

	/**
	 * @param brush {@link QBrush}
	 * @param newValue {@link QPixmap}
	 */
	private QBrush updateBrush(QBrush brush, QPixmap newValue) {
		// A pixmap never replaces a gradient. Clearing with null releases any cached pixmap held
		// by the old brush.
		if (brush.gradient() != null) {
			return brush;
		}
		else {
			if (newValue == null) {
				if (brush instanceof KBrush) {
					QPixmap pix = ((KBrush)brush).getPixmap();
					if (pix instanceof KCachedPixmap) {
						((KCachedPixmap)pix).release();
					}
				}
				return QBrush.NoBrush;
			}
			else {
				return new KBrush(newValue);
			}
		}
	}

	/**
	 * @param brush {@link QBrush}
	 * @param newValue {@link QGradient} 
	 */
	private QBrush updateBrush(QBrush brush, QGradient newValue) {
		if (newValue == null) {
			return QBrush.NoBrush;
		}
		else {
			return new QBrush(newValue);
		}
	}

	/**
	 * Used to wrap all the event listeners.
	 */
	private static class PropertyListener {

		private final int eventType;
		private final KPropertyChangeListener listener;

		/**
		 * @param listener {@link KPropertyChangeListener}
		 * @param eventType <code>int</code>
		 */
		private PropertyListener(KPropertyChangeListener listener, int eventType) {
			this.listener = listener;
			this.eventType = eventType;
		}

		/**
		 * Equality covers both the listener and the event mask. The same listener added with a
		 * different mask is kept as a separate entry, and removePropertyChangeListener removes
		 * only the first of them.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + eventType;
			result = prime * result + ((listener == null) ? 0 : listener.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PropertyListener))
				return false;
			PropertyListener other = (PropertyListener)obj;
			if (eventType != other.eventType)
				return false;
			if (listener == null) {
				if (other.listener != null)
					return false;
			}
			else if (!listener.equals(other.listener))
				return false;
			return true;
		}

	}

	//When set, every component is treated as active.
	static boolean isAlwaysActive = Boolean.getBoolean("cp.bje.webview");

	/**
	 * Never throws, and falls back to the class name and hash when toString fails.
	 */
	static final String dumpComp(KComponent comp) {
		if (comp == null) {
			return "[null]";
		}
		try {
			return comp.toString();
		}
		catch (Exception ex) {
			if (KUtils.isDebugOn()) {
				ex.printStackTrace();
			}
			return "<" + comp.getClass().getName() + "@" + comp.hashCode() + ">";
		}
	}

	/**
	 * When the system property is set, every component counts as active.
	 */
	public boolean isActiveCP() {
		return isAlwaysActive || isActive();
	}
}
