/*
 * Hosts a Qt graphics scene that holds a content pane, a screenshot label and, in the first scene
 * ever built, the video panel's transparent pane. Mouse input from Qt passes through gates (the
 * acceptsMouseEvents flag, a dialog exception, the navigation bar before the framework starts),
 * then goes to firstMouseListener, then to default Qt dispatch, then to the registered listeners.
 * Adding or removing an item with positive z-value notifies SceneItemsListeners, and later
 * visibility changes come back through propertyChange. Synthetic input is sent with sendEvent,
 * either at once or later through single-shot QTimers. destroy tears everything down and reset
 * rebuilds it through init.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.additional.VideoPanel;
import com.zennotec.cp.app.gui.dialogs.BaseDialog;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.EditFieldDialog;
import com.zennotec.cp.app.gui.dialogs.IPv4EntryDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zalnoren.util.time.Time;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself on its own KComponents for property id 1 and treats that property as a
 * visibility change, since propertyChange reads isVisible to choose between added and removed.
 */
public class KScene extends QGraphicsScene implements KPropertyChangeListener
{
	/**
	 * itemAdded fires when a visible item with zValue > 0 is added or such an item turns visible;
	 * itemRemoved fires on removal while visible or when it turns hidden.
	 */
	public interface SceneItemsListener
	{
		public void itemAdded(QGraphicsItem item);
		
		public void itemRemoved(QGraphicsItem item);
	}
	
	// this panel contains all GUI components of the scene, except
	// screen shot and FW video
	private KComponent contentPane;
	
	// this one always points to the content pane shown at the moment
	// (contentPane or a pane set by replaceContentPane)
	private KComponent visibleContentPane;
	
	// label to show screen shot
	private ScreenShotLabel screenShot;
	
	/**
	 * Set only in the CP scene; it comes from VideoPanel.getInstance().
	 */
	private VideoPanel videoPanel;
	
	// this boolean flag enables and disables mouse listeners
	private boolean acceptsMouseEvents = true;
	
	// this flag is used to keep screen shot state
	// it is either <tt>true</tt>, when screen shot is shown, or <tt>false</tt>
	// otherwise
	private boolean isScreenShotShown = false;
	
	/**
	 * True only for the first KScene constructed. It enables the video panel, dialog disposal on
	 * release and mouse-move throttling.
	 */
	protected boolean isCPScene = false;
	
	/**
	 * Static and never cleared here, so every scene created later, even after the first is
	 * destroyed, has isCPScene false.
	 */
	private static boolean isCPSceneCreated = false;
		
	/**
	 * Called before Qt's own dispatch on press and release; its exceptions are logged and
	 * swallowed so dispatch still continues.
	 */
	private KMouseListener firstMouseListener;
	/**
	 * These lists are null after release(), which is why the fire methods check for null.
	 */
	private List mouseListeners;
	private List mouseMotionListeners;
	private List sceneItemsListeners;
	
	/**
	 * Set by an accepted press and cleared on release; it lets a release through while
	 * acceptsMouseEvents is false, so a press accepted inside a dialog gets its matching release.
	 */
	private boolean isMousePressed;
	
	private boolean isDisposed;
	
	/**
	 * Tick of the last mouse move that got full handling in the CP scene; it is the base of the
	 * 500-tick throttle.
	 */
	private long lastMouseMoveEvent = 0;
	
	public KScene(QRectF bounds)
	{	// the first scene created is the CP scene
		// isCPScene must be decided before init, because init reads it to attach the video panel.
		if (!isCPSceneCreated) 
		{	
			isCPScene = true;
			isCPSceneCreated = true;
		}
		
		init(bounds);
	}
	
	/**
	 * Also called by reset after destroy, so it recreates the lists and both panes from scratch;
	 * bounds set the scene rect and the size of both panes.
	 */
	protected void init(QRectF bounds)
	{
		setSceneRect(bounds);
		
		isScreenShotShown = false;
		
		firstMouseListener = null;
		mouseListeners = new LinkedList();
		mouseMotionListeners = new LinkedList();
		sceneItemsListeners = new LinkedList();
		
		contentPane = new KPanel("scene panel", true);
		contentPane.setBounds(0, 0, 
				bounds.width(), 
				bounds.height());
		visibleContentPane = contentPane;
		
		screenShot = new ScreenShotLabel();
		screenShot.setBounds(0, 0, 
				bounds.width(), 
				bounds.height());
		screenShot.setVisible(false);
		screenShot.setBackgroundImageDrawStyle(1);
		
		// Goes through the overriding addItem with fireEvent true, so listeners hear of these
		// panes only if their zValue is positive.
		addItem(contentPane);
		addItem(screenShot);
		
		if (isCPScene)
		{
			videoPanel = VideoPanel.getInstance();
			
			QGraphicsItem transparentPane = videoPanel.getTransparentPane();
			// Added hidden; the scene only owns its placement here.
			addItem(transparentPane);
			transparentPane.hide();
		}
		
		setBackgroundBrush(new QBrush(KSkinManager.getColor("Scene", "Background")));
	}
	
	public void addItem(QGraphicsItem item)
	{
		addItem(item, true);
	}
	
	/**
	 * Only items with zValue > 0 produce events or property registration. A hidden item is
	 * registered but reports itemAdded only when it later becomes visible through propertyChange.
	 */
	public void addItem(QGraphicsItem item, boolean fireEvent)
	{
		super.addItem(item);
		
		if (item instanceof KComponent)
		{
			((KComponent) item).repaint();
		}
		
		if (fireEvent)
		{
			if (item.zValue() > 0)
			{
				if (item.isVisible())
				{
					fireSceneItemsChangedEvent(item, true);
				}
				
				if (item instanceof KComponent)
				{
					((KComponent) item).addPropertyChangeListener(this, 1);
				}
			}
		}
	}
	
	public void removeItem(QGraphicsItem item)
	{
		removeItem(item, true);
	}
	
	/**
	 * Mirrors addItem. KUtils.refQObject runs whatever fireEvent is, including removals during
	 * release.
	 */
	public void removeItem(QGraphicsItem item, boolean fireEvent)
	{
		super.removeItem(item);
		
		if (fireEvent && item.zValue() > 0)
		{
			if (item.isVisible())
			{
				fireSceneItemsChangedEvent(item, false);
			}
			
			if (item instanceof KComponent)
			{
				((KComponent) item).removePropertyChangeListener(this);
			}
		}
		
		KUtils.refQObject(item);
	}
	
	public KComponent getContentPane()
	{
		return contentPane;
	}
	
	public void showScreenCapture()
	{
		showScreenShot(false, null, null, true, null, false);
	}
	
	/**
	 * The fog variants show the fog only while capturing when it is not already up, so it appears
	 * in the image; the fog listener then handles clicks on the screenshot label.
	 */
	public void showScreenCapture(KMouseListener fogMouseListener, QColor fogColor)
	{
		showScreenShot(true, fogMouseListener, fogColor, true, null, false);
	}
	
	public void showScreenShot()
	{
		showScreenShot(false, null, null, false, null, false);
	}
	
	public void showScreenShot(KMouseListener fogMouseListener, QColor fogColor)
	{
		showScreenShot(true, fogMouseListener, fogColor, false, null, false);
	}
		
	public void showScreenShot(KMouseListener fogMouseListener, QColor fogColor, QWidget viewport)
	{
		showScreenShot(true, fogMouseListener, fogColor, false, viewport, false);
	}
	
	/**
	 * Adds through super.addItem, so the swapped pane fires no scene-items events and gets no
	 * property listener. On later calls the previous replacement is removed, if it is still in a
	 * scene, and the original pane stays hidden.
	 */
	public void replaceContentPane(KComponent newComp)
	{
		if (visibleContentPane == contentPane)
		{
			contentPane.setVisible(false);
			super.addItem(newComp);
			
			visibleContentPane = newComp;
		}
		else
		{	// visible content pane has been replaced before
			KScene scene = (KScene) visibleContentPane.scene();
			if (scene != null)
			{
				super.removeItem(visibleContentPane);
			}
			super.addItem(newComp);
			
			visibleContentPane = newComp;
		}
	}
	
	public KComponent getVisibleContentPane()
	{
		return visibleContentPane;
	}
	
	/**
	 * Does nothing if no replacement is active; otherwise it shows the original pane again and
	 * removes the replacement.
	 */
	public void restoreContentPane()
	{
		if (visibleContentPane != contentPane)
		{
			contentPane.setVisible(true);
			KScene scene = (KScene) visibleContentPane.scene();
			if (scene != null)
			{
				super.removeItem(visibleContentPane);
			}
			
			visibleContentPane = contentPane;
		}
	}
	
    /**
     * Returns early while a screenshot is shown, so a second call never captures the screenshot
     * label itself. Capture, fog handling and pane switching must happen in this order.
     */
    private void showScreenShot(boolean showFog, KMouseListener fogMouseListener, QColor fogColor, boolean isCapture, QWidget viewport, boolean isEmpty)
    {
       	if (isScreenShotShown)
       	{
       		return;
       	}
       	
    	boolean hideFog = false;
		// hideFog records that this call raised the fog, so only a fog shown here is hidden
		// afterwards.
		if (showFog && !KFogPanel.getVisible())
		{
			KFogPanel.showFog(null, null, fogColor);
			hideFog = true;
		}
       	
    	if (!isEmpty)
    	{
    		// Captures whichever pane is visible (a replacement if one is active) before it is
    		// hidden below.
    		KUtils.createScreenCapture(visibleContentPane, screenShot, viewport, isCapture);
    	}
    	else
    	{
    		screenShot.setBackground((QPixmap) null);
    	}
    	
    	if (hideFog)
    	{
    		KFogPanel.hideFog();
    	}
    	
        visibleContentPane.setVisible(false);
        screenShot.setVisible(true);
        
        // May be null when no fog listener was given.
        screenShot.mouseListener = fogMouseListener;
        
        isScreenShotShown = true;
    }
    
    /**
     * Checks for null and disposed parts because it can run after destroy or release has cleared
     * or disposed the panes; clearing the background drops the captured pixmap.
     */
    public void hideScreenShot()
    {
		if (!isScreenShotShown)
		{
			return;
		}
    	
		if (visibleContentPane != null && !visibleContentPane.isDisposed())
		{
			visibleContentPane.setVisible(true);
		}
		
		if (screenShot != null && !screenShot.isDisposed())
		{
	        screenShot.setVisible(false);
        
			screenShot.setBackground((QPixmap) null);
		}
		
		if (screenShot != null)
		{
			screenShot.mouseListener = null;
		}
        
		isScreenShotShown = false;
    }
    
	/**
	 * Duplicates are ignored (List.contains uses equals); removing a listener that is absent is a
	 * no-op.
	 */
	public void addMouseListener(KMouseListener listener)
	{
		if (!mouseListeners.contains(listener))
		{
			mouseListeners.add(listener);
		}
	}
	
	public void setFirstMouseListener(KMouseListener listener)
	{
		firstMouseListener = listener;
	}
	
	public void removeMouseListener(KMouseListener listener)
	{
		mouseListeners.remove(listener);
	}
	
	public void addMouseMotionListener(KMouseMotionListener listener)
	{
		if (!mouseMotionListeners.contains(listener))
		{
			mouseMotionListeners.add(listener);
		}
	}
	
	public void removeMouseMotionListener(KMouseMotionListener listener)
	{
		mouseMotionListeners.remove(listener);
	}

	public void addSceneItemsListener(SceneItemsListener listener)
	{
		if (!sceneItemsListeners.contains(listener))
		{
			sceneItemsListeners.add(listener);
		}
	}
	
	public void removeSceneItemsListener(SceneItemsListener listener)
	{
		sceneItemsListeners.remove(listener);
	}
	
	/**
	 * Runs after the scene's own dispatch. It skips silently once release() has nulled the list.
	 */
	private void fireMousePressedEvent(KMouseEvent event)
	{
		if (mouseListeners != null)
		{
			for (int i = 0; i < mouseListeners.size(); i++)
			{
				((KMouseListener) mouseListeners.get(i)).mousePressed(event);
			}
		}
	}
	
	private void fireMouseReleasedEvent(KMouseEvent event)
	{
		if (mouseListeners != null)
		{
			for (int i = 0; i < mouseListeners.size(); i++)
			{
				((KMouseListener) mouseListeners.get(i)).mouseReleased(event);
			}
		}
	}
	
	private void fireMouseDraggedEvent(KMouseEvent event)
	{
		if (mouseMotionListeners != null)
		{
			for (int i = 0; i < mouseMotionListeners.size(); i++)
			{
				((KMouseMotionListener) mouseMotionListeners.get(i)).mouseDragged(event);
			}
		}
	}
	
	/**
	 * added true calls itemAdded on every listener, false calls itemRemoved.
	 */
	private void fireSceneItemsChangedEvent(QGraphicsItem item, boolean added)
	{
		if (sceneItemsListeners != null)
		{
			for (int i = 0; i < sceneItemsListeners.size(); i++)
			{
				if (added)
				{
					((SceneItemsListener) sceneItemsListeners.get(i)).itemAdded(item);
				}
				else
				{
					((SceneItemsListener) sceneItemsListeners.get(i)).itemRemoved(item);
				}
			}
		}
	}
	
	/**
	 * The int casts truncate toward zero: scene position (12.7, -0.5) becomes (12, 0).
	 */
	private KMouseEvent getMouseEvent(QPointF scenePos)
	{	// the event source is not used
		return new KMouseEvent(null, (int) scenePos.x(), (int) scenePos.y());
	}
	
	public boolean acceptsMouseEvents()
	{
		return acceptsMouseEvents;
	}
	
	public void setAcceptsMouseEvents(boolean acceptsMouseEvents)
	{
		this.acceptsMouseEvents = acceptsMouseEvents;
	}
	
    /**
     * Scene position and last scene position are equal and the button is always left; no screen
     * position is set.
     */
    private static QGraphicsSceneMouseEvent createMouseEvent(QEvent.Type type, double xpos, double ypos) 
    {
    	QGraphicsSceneMouseEvent mouseEvent = new QGraphicsSceneMouseEvent(type);
    	QPointF scenePos = new QPointF(xpos, ypos);
    	mouseEvent.setScenePos(scenePos);
    	mouseEvent.setLastScenePos(scenePos);
    	
    	mouseEvent.setButton(Qt.MouseButton.LeftButton);
    	return mouseEvent;
    }
    
    /**
     * sendEvent delivers synchronously to this scene's overridden handlers, so all the mouse gates
     * apply to synthetic input too.
     */
    public void mousePress(int xpos, int ypos)
    {
    	QCoreApplication.sendEvent(this, createMouseEvent(QEvent.Type.GraphicsSceneMousePress, xpos, ypos));
    }
    
    public void mouseRelease(int xpos, int ypos)
    {
    	QCoreApplication.sendEvent(this, createMouseEvent(QEvent.Type.GraphicsSceneMouseRelease, xpos, ypos));
    }
    
    public void mouseDrag(int xpos, int ypos)
    {
    	QCoreApplication.sendEvent(this, createMouseEvent(QEvent.Type.GraphicsSceneMouseMove, xpos, ypos));
    }
    
    /**
     * Sends the press at once and the release after pressTime milliseconds through a single-shot
     * timer.
     */
    public void mouseTouch(int xpos, int ypos, int pressTime)
    {
    	QCoreApplication.sendEvent(this, createMouseEvent(QEvent.Type.GraphicsSceneMousePress, xpos, ypos));
    	
    	AsyncMouseEventGenerator asyncMouseReleased = new AsyncMouseEventGenerator(
    			xpos, ypos, QEvent.Type.GraphicsSceneMouseRelease, pressTime);
    	
    	asyncMouseReleased.execute();
    }
    
    /**
     * speed is the number of segments: speed+1 move events at i*100 ms, then a release at
     * (speed+1)*100 ms. Example: (0,0) to (100,50) with speed 4 sends moves at x = 0, 25, 50, 75,
     * 100 at 0 to 400 ms and the release at 500 ms.
     */
    public void mouseMove(int xpos1, int ypos1, int xpos2, int ypos2, int speed)
    {
    	QCoreApplication.sendEvent(this, createMouseEvent(QEvent.Type.GraphicsSceneMousePress, xpos1, ypos1));
    	
    	double dx = xpos2 - xpos1;
    	double dy = ypos2 - ypos1;
    	    	
    	double steps = speed;
    	for (int i = 0; i < speed + 1; i++)
    	{	// step
    		double ix = xpos1 + (i * dx / steps);
    		double iy = ypos1 + (i * dy / steps);
    		
    		AsyncMouseEventGenerator asyncMouseMoved = new AsyncMouseEventGenerator(
    				ix, iy, QEvent.Type.GraphicsSceneMouseMove, i * 100);
    		
    		asyncMouseMoved.execute();
    	}
    	
    	AsyncMouseEventGenerator asyncMouseReleased = new AsyncMouseEventGenerator(
    			xpos2, ypos2, QEvent.Type.GraphicsSceneMouseRelease, (speed + 1) * 100);
    	
    	asyncMouseReleased.execute();
    }
    
	/**
	 * Holds one delayed synthetic mouse event for the outer scene.
	 */
	protected class AsyncMouseEventGenerator
	{
		private final QEvent.Type eventType;
		private final int timeout;
		
		private final double x;
		private final double y;
		
		public AsyncMouseEventGenerator(double x, double y, QEvent.Type eventType, int timeout)
		{
			this.x = x;
			this.y = y;
			
			this.eventType = eventType;
			this.timeout = timeout;
		}

		public void execute()
	    {
	        QTimer qTimer = new QTimer();

	        // QtJambi connects the slot by name, so timeout() must stay public with exactly this
	        // signature.
	        qTimer.timeout.connect(this, "timeout()");
	        qTimer.setInterval(timeout);

	        qTimer.setSingleShot(true);
	        qTimer.start();
	    }
				
		/**
		 * Exceptions are logged here so they never leave the timer slot.
		 */
		public void timeout()
	    {
	    	try
	    	{
	    		_timeout();
	    	}
	    	catch (Exception e)
	    	{
	    		Logger.error("Exception in timer timeout!", e);
	    		
				if (KUtils.isDebugOn())
				{
					e.printStackTrace();
				}
	    	}
	    }
		
	    /**
	     * The event is built at fire time and sent to the outer scene instance.
	     */
	    public void _timeout()
	    {
	    	QCoreApplication.sendEvent(KScene.this, createMouseEvent(eventType, x, y));
	    }
	}
	
	/**
	 * Takes the topmost item under the press and walks KUtils.getItemHierarchy of it; the first
	 * BaseDialog found decides through enableMouseEventsDuringWaitCursor. With no dialog in the
	 * hierarchy the answer is false.
	 */
	private boolean isMousePressInDialog(QGraphicsSceneMouseEvent event)
	{
		QPointF scenePos = event.scenePos();
		double sx = scenePos.x();
		double sy = scenePos.y();
		
		QGraphicsItemInterface itemAt = itemAt(sx, sy);
		
		Iterator itemHierarchy = KUtils.getItemHierarchy(itemAt).iterator();
		while (itemHierarchy.hasNext())
		{
			QGraphicsItemInterface next = (QGraphicsItemInterface) itemHierarchy.next();
			if (next instanceof BaseDialog)
			{
				return ((BaseDialog) next).enableMouseEventsDuringWaitCursor();
			}
		}
		
		KUtils.refQObject(event);
		
		return false;
	}
	
    /**
     * Order: gates, mark pressed, firstMouseListener, Qt dispatch, scene listeners. A press at or
     * below the navigation bar's top y is dropped until Activator reports the framework started.
     */
    protected void mousePressEvent(QGraphicsSceneMouseEvent event)
    {
    	try
    	{    	
			// dialogs may still accept mouse presses while mouse events are disabled
			if (!acceptsMouseEvents && !isMousePressInDialog(event))
			{
				return;
			}
			
			QPointF scenePos = event.scenePos();
			// ignore events over the navigation bar until the framework is started
			if (!isFWStarted() && scenePos.y() >= GUIConstants.getNavigationBarBounds().y())
			{
				return;
			}
			
			// Set only after both gates pass, so a dropped press never unlocks a later release.
			isMousePressed = true;
			
			KMouseEvent mouseEvent = getMouseEvent(scenePos);
			if (firstMouseListener != null)
			{
				try
				{
					firstMouseListener.mousePressed(mouseEvent);
				}
				catch (Throwable t)
				{
					Logger.error("Exception in firstMouseListener.mousePress: " + this, t);
					
					if (KUtils.isDebugOn())
					{
						t.printStackTrace();
					}
				}
			}
			
	        super.mousePressEvent(event);
	        
	        fireMousePressedEvent(mouseEvent);
	        
	        KUtils.refQObject(event);
    	}
    	catch (Throwable e)
    	{
			Logger.error("Exception in mousePressEvent: " + this, e);
			
			if (KUtils.isDebugOn())
			{
				e.printStackTrace();
			}
    	}
    }
    
    protected void mouseReleaseEvent(QGraphicsSceneMouseEvent event)
    {
    	try
    	{
			// Lets the release through if events are enabled or a press was accepted earlier, for
			// example one inside a dialog while events were off.
			if (!acceptsMouseEvents && !isMousePressed)
			{
				return;
			}
			
			// Cleared before the navigation bar check, so a dropped release still ends the press.
			isMousePressed = false;
			
			QPointF scenePos = event.scenePos();
			// ignore events over the navigation bar until the framework is started
			if (!isFWStarted() && scenePos.y() >= GUIConstants.getNavigationBarBounds().y())
			{
				return;
			}
        
			KMouseEvent mouseEvent = getMouseEvent(scenePos);
			if (firstMouseListener != null)
			{
				try
				{
					firstMouseListener.mouseReleased(mouseEvent);
				}
				catch (Throwable t)
				{
					Logger.error("Exception in firstMouseListener.mouseReleased: " + this, t);
					
					if (KUtils.isDebugOn())
					{
						t.printStackTrace();
					}
				}
			}
			
	        super.mouseReleaseEvent(event);
	        
	        fireMouseReleasedEvent(mouseEvent);
	        
	        KUtils.refQObject(event);
    	}
    	catch (Throwable e)
    	{
			Logger.error("Exception in mouseReleaseEvent: " + this, e);
			
			if (KUtils.isDebugOn())
			{
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * In the CP scene, a move less than 500 ticks after the last fully handled one goes only to
     * Qt, skipping gates and listeners. Example: handled at 1000, a move at 1300 only reaches
     * super, a move at 1600 is fully handled and becomes the new base.
     */
    protected void mouseMoveEvent(QGraphicsSceneMouseEvent event)
    {
    	try
    	{    	
    		if (isCPScene)
    		{
	    		long now = Time.getTick();
	    		if (now - lastMouseMoveEvent < 500)
	    		{
	    			super.mouseMoveEvent(event);
	    			return;
	    		}
	    		
	    		// Updated before the acceptsMouseEvents check, so a move rejected below still
	    		// starts a new throttle window.
	    		lastMouseMoveEvent = now;
    		}
    		
        	if (!acceptsMouseEvents)
        	{
        		return;
        	}
        	
	        QPointF scenePos = event.scenePos();
	        
			// ignore events over the navigation bar until the framework is started
			if (!isFWStarted() && scenePos.y() >= GUIConstants.getNavigationBarBounds().y())
			{
				return;
			}
			
			super.mouseMoveEvent(event);
			
			fireMouseDraggedEvent(getMouseEvent(scenePos));
			
			KUtils.refQObject(event);
    	}
    	catch (Throwable e)
    	{
			Logger.error("Exception in mouseMoveEvent: " + this, e);
			
			if (KUtils.isDebugOn())
			{
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Double clicks reach only Qt's dispatch; scene listeners are not told.
     */
    protected void mouseDoubleClickEvent(QGraphicsSceneMouseEvent event)
    {
    	try
    	{
        	if (!acceptsMouseEvents)
        	{
        		return;
        	}
        	
        	// ignore events over the navigation bar until the framework is started
			if (!isFWStarted() && event.scenePos().y() >= GUIConstants.getNavigationBarBounds().y())
			{
				return;
			}
			
			super.mouseDoubleClickEvent(event);
			
			KUtils.refQObject(event);
    	}
    	catch (Throwable e)
    	{
			Logger.error("Exception in mouseDoubleClickEvent: " + this, e);
			
			if (KUtils.isDebugOn())
			{
				e.printStackTrace();
			}
    	}
    }    
	
    /**
     * Only id 1 is expected, since addItem registers for it; any other id throws. A visible source
     * reports itemAdded and a hidden one itemRemoved.
     */
    public void propertyChange(KPropertyChangeEvent event)
	{
		if (event.propertyId != 1)
		{
			throw new IllegalArgumentException("incorrect event");
		}
		
		KComponent component = (KComponent) event.source;
		fireSceneItemsChangedEvent(component, component.isVisible());
	}
    
    public boolean isDisposed()
	{
		return isDisposed;
	}
	
	/**
	 * Destroys only if not already disposed; init rebuilds all state before the disposed flag is
	 * cleared.
	 */
	public void reset(QRectF bounds)
	{
		if (!isDisposed)
		{
			destroy();
		}
		
		init(bounds);
		
		isDisposed = false;
	}
    
    /**
     * isDisposed is set first. Only top-level KComponents (getParent() null) get destroy() called
     * directly, then release() drops panes and listeners.
     */
    public void destroy()
	{
		isDisposed = true;
		
		List allWidgets = items();
		Iterator iterator = allWidgets.iterator();
		
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			if (object instanceof KComponent)
			{
				KComponent component = (KComponent) object;
				if (component.getParent() == null)
				{
					component.destroy();
				}
			}
		}
		
		release();
	}
		
	/**
	 * Restores the original pane first so any replacement is removed. In the CP scene it also
	 * destroys the dialog singletons and every dialog managed by DialogManager.
	 */
	private void release()
	{
		if (visibleContentPane != null && visibleContentPane != contentPane)
		{
			restoreContentPane();
			visibleContentPane = null;
		}
		
		if (isCPScene)
		{
			IPv4EntryDialog.destroyInstance();
			EditFieldDialog.destroyInstance();
			
			DialogManager.disposeAll();
		}
		
		if (contentPane != null)
		{
			// Removes from whichever scene holds the pane, with fireEvent false so no scene-items
			// events go out during teardown.
			KScene scene = (KScene) contentPane.scene();
			if (scene != null)
			{
				scene.removeItem(contentPane, false);
			}
			
			contentPane = null;
		}
		
		if (screenShot != null)
		{
			KScene scene = (KScene) screenShot.scene();
			if (scene != null)
			{
				scene.removeItem(screenShot, false);
			}
			
			screenShot = null;
		}
				
		if (isCPScene && videoPanel != null)
		{
			QGraphicsItem transparentPane = videoPanel.getTransparentPane();
			KScene scene = (KScene) transparentPane.scene();
			if (scene != null && transparentPane != null)
			{
				scene.removeItem(transparentPane, false);
			}
						
			videoPanel.release();
			videoPanel = null;
		}
				
		// The lists become null, and the fire methods rely on that null check.
		firstMouseListener = null;
		
		if (mouseListeners != null)
		{
			mouseListeners.clear();
			mouseListeners = null;
		}
		
		if (mouseMotionListeners != null)
		{
			mouseMotionListeners.clear();
			mouseMotionListeners = null;
		}
		
		if (sceneItemsListeners != null)
		{
			sceneItemsListeners.clear();
			sceneItemsListeners = null;
		}
	}
	
    /**
     * Used by all four mouse handlers to keep the navigation bar blocked until Activator reports
     * the framework started.
     */
    protected boolean isFWStarted()
    {
    	return Activator.isFWStarted();
    }    
}
