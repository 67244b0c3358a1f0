/*
 * Turns mouse drags on a scrollable item into movement along one axis. It adds elastic overscroll
 * while dragging, a slowing kinetic glide after release and an animated snap back into range.
 * Subclasses supply the item's size, its parent's size and position get/set; calls arrive as
 * press, move, release, with initMove reading sizes and deciding whether a drag starts before
 * mouseMoveEvent moves anything. Drag state (direction, averaged velocity, scrollPos) is shared
 * across these calls and read by startMove, which plans a glide that a QTimer drives through
 * kineticMove each tick. When the position ends out of range, a QTimeLine drives bounceMove back
 * to the edge and bounceStopMove clamps the result.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.test.KTest;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

/**
 * KScrollHandler is a utility class for scrolling MVC listeners. It is used by KScrollPanel and may be used by any other custom
 * components.
 */
public abstract class KScrollHandler {
	/**
	 * Tuning values are read from system properties once, when the class loads; the vertical
	 * variants are null unless set, and then the constructor falls back to the shared velocity and
	 * attenuation.
	 */
	private static final String PROP_VELOCITY = System.getProperty("bje.cp.scroll.velocity", "2.0");
	private static final String PROP_VELOCITY_VERTICAL = System.getProperty("bje.cp.scroll.velocity.v");
	private static final String PROP_ATTENUATION = System.getProperty("bje.cp.scroll.attenuation", "1.0");
	private static final String PROP_ATTENUATION_VERTICAL = System.getProperty("bje.cp.scroll.attenuation.v");	
	private static final int KINETIC_TIMER_INTERVAL = Integer.getInteger("bje.cp.scroll.timer_interval", 40);
	private static final int MIN_DISTANCE = Integer.getInteger("bje.cp.scroll.min_distance", 2);
	/**
	 * Velocity is in pixels per mouse move event, averaged; a release slower than this ends
	 * without a glide.
	 */
	private static final double MIN_VELOCITY = Double.parseDouble(System.getProperty("bje.cp.scroll.min_velocity", "0.6"));
	private static final int BOUNCE_DURATION = Integer.getInteger("bje.cp.scroll.bounce.duration", 120);
	private static final int BOUNCE_ANIMATION_CURVE = Integer.getInteger("bje.cp.scroll.bounce.curve", 2);
	/**
	 * Constant true, so initMove also lets content that fits inside its parent be dragged, which
	 * then only produces the bounce.
	 */
	private static final boolean ALWAYS_CAN_MOVE = true;
	
	/**
	 * Debug switches that print frame counts and FPS for drag movement and for kinetic glides.
	 */
	private static boolean ANIM_MEASURE_DEBUG = Boolean.getBoolean("bje.cp.app.scrollmeasure.debug");
	private static boolean KINETIC_MEASURE_DEBUG = Boolean.getBoolean("bje.cp.app.kineticmeasure.debug");
	
	/**
	 * Chosen per instance by axis in the constructor: the glide velocity multiplier, the
	 * attenuation divisor and the resulting slowdown coefficient.
	 */
	private final double VELOCITY_FACTOR;
	private final double ATTENUATION_FACTOR;
	private final double VELOCITY_ATTENUATION;
	
	private final KScrollPanel scrollPanel;
	private final boolean verticalScroll;
	private QTimer scrollAnim;
	private QTimeLine bounceAnim;

	/**
	 * Geometry is cached by initMove when a drag starts; scrollPos is the last position written
	 * through setX/setY, and bounceLength is half the parent size along the scroll axis.
	 */
	private double scrollPos, parentWidth, parentHeight, thisWidth, thisHeight, bounceLength;
	/**
	 * +1 or -1 for the last drag direction along the axis, 0 when idle; isScrolling reads it.
	 */
	private int dragDirection;
	/**
	 * dragVelocityStart is the averaged speed in pixels per event; isBounceSlowerMove holds the
	 * last overscroll distance while a drag is being damped, 0 otherwise; kineticDuration counts
	 * the timer ticks left in a glide.
	 */
	private double dragVelocityStart, dragPrevVelocityStart, isBounceSlowerMove, dragVelocityAttenuation, kineticDuration;
	private int kineticDurationIndex;
	private boolean canMove, hasKineticBounceEffect, isKineticScroll;
	
	private QTimer fpsTimer;
	private int frameCount = 0;
	private long startTime = 0;
	private int stepFrameCount = 0;
	private long stepStartTime = 0;
	private int kineticFrames = 0;
	private long kineticStart = 0;	
	
	/**
	 * Axis coordinate where the drag grabbed; it is subtracted from the mapped mouse position so
	 * the content follows the pointer.
	 */
	private double firstMouseCoord;
	private KScrollableComponent scrollInitiator;
	
	public KScrollHandler(int direction) {
		this(direction, null);
	}
	
	KScrollHandler(int direction, KScrollPanel scrollPanel) {
		this.scrollPanel = scrollPanel;
		// Direction 2 selects vertical scrolling; any other value is horizontal.
		verticalScroll = direction == 2;
		// Without a panel, kinetic glides are on.
		isKineticScroll = scrollPanel == null ? true : scrollPanel.isKineticScroll;
		if (verticalScroll) {
			VELOCITY_FACTOR = Double.parseDouble(PROP_VELOCITY_VERTICAL == null ? PROP_VELOCITY : PROP_VELOCITY_VERTICAL);
			ATTENUATION_FACTOR = Double.parseDouble(PROP_ATTENUATION_VERTICAL == null ? PROP_ATTENUATION : PROP_ATTENUATION_VERTICAL);
		}
		else {
			VELOCITY_FACTOR = Double.parseDouble(PROP_VELOCITY);
			ATTENUATION_FACTOR = Double.parseDouble(PROP_ATTENUATION);
		}
		// With the default attenuation factor of 1.0 the slowdown coefficient is 0.2; a larger
		// factor makes it smaller and the glide longer.
		VELOCITY_ATTENUATION = 0.2 / ATTENUATION_FACTOR;		
	}
	
	public abstract QSizeF getParentSize();
	public abstract QSizeF getSize();
	public abstract double getX();
	public abstract double getY();
	public abstract void setX(double xx);
	public abstract void setY(double yy);
	
	public QPointF mapToParent(QPointF pos){
		double xx = pos.x();
		double yy = pos.y();		
		return mapToParent(xx, yy);
	}
	
	/** Coordinates INSIDE a cell to parent (panel). */	
	public QPointF mapToParent(double xx, double yy){
		return new QPointF(getX() + xx, getY() + yy);
	}	
	
	void ungrabMouse(){};	
	
	QGraphicsItem getScroller() {
		return null;
	}
	
	/**
	 * Timer slot every 100 ms while measuring: prints the steps since the last dump, e.g. 5 steps
	 * in 100 ms gives 50 FPS, then restarts the step window.
	 */
	void fpsDump() {
		long fTime = System.currentTimeMillis() - stepStartTime;
		double fps = (double)stepFrameCount / fTime * 1000;
		System.out.println("[MEASURE][SCROLL MOVE] - One Shot. Animanated: " + stepFrameCount + " steps for " + fTime + " ms. ( " + fps + " FPS)");
		stepStartTime = System.currentTimeMillis();
		stepFrameCount = 0;
	}	
	
	/**
	 * Starts the measurement window only if it is not running, so the many mouse moves of one drag
	 * share one window.
	 */
	private void startFPSTimer() {
		if(ANIM_MEASURE_DEBUG) {
			if(fpsTimer == null) {
				fpsTimer = new QTimer();
				fpsTimer.setInterval(100);
				fpsTimer.timeout.connect(this, "fpsDump()");
			}
			
			if(!fpsTimer.isActive()) {
				stepFrameCount = 0;
				frameCount = 0;
				startTime = stepStartTime = System.currentTimeMillis();
				fpsTimer.start();			
				System.out.println("[MEASURE][SCROLL MOVE] - Moving Started.");
			}
		}
	}
	
	private void stopFPSTimer() {
		if(ANIM_MEASURE_DEBUG && fpsTimer != null && fpsTimer.isActive()) {
			long fTime = System.currentTimeMillis() - startTime;
			double fps = (double)frameCount / fTime * 1000;
			System.out.println("[MEASURE][SCROLL MOVE] - Moving Finished. Average animation: " + frameCount + " steps for " + fTime + " ms. ( " + fps + " FPS)");
			fpsTimer.stop();
		}
	}	
	
	public void kineticStopMove() {
		if(KTest.DEBUG_SCROLL)System.out.println("------------------"+"STOP KINETIC MOVE");
		// The bounce must start before stopMove, because stopMove clears hasKineticBounceEffect.
		if(hasKineticBounceEffect) {
			startBounceEffect();
		}
		stopMove();
		if(!hasKineticBounceEffect) {
			if(scrollPanel != null) {
				scrollPanel.scrollKineticStop(scrollPos);
			}
		}
		if(KINETIC_MEASURE_DEBUG) {
			long duration = System.currentTimeMillis() - kineticStart;
			System.out.println("[MEASURE][KINETIC MOVE] - Moving Finished. Average animation: " + kineticFrames + " steps for " + duration + " ms. ( " + (kineticFrames/(double)duration)*1000 + " FPS)");			
		}
	}	

	void stopMove() { 
		if(KTest.DEBUG_SCROLL)System.out.println("------------------"+"STOP MOVE");
		if(scrollAnim != null) {
			scrollAnim.stop();
		}
		dragDirection = 0;
		dragVelocityStart = 0;
		dragPrevVelocityStart = 0;
		hasKineticBounceEffect = false;
		if(scrollPanel != null) {
			scrollPanel.scrollStopped();
		}
	}
	
	/**
	 * Plans a kinetic glide from the release velocity and returns true if the timer was started.
	 * Velocity decays as v - a*t^2, so it reaches zero after T = sqrt(v/a) ticks and the glide
	 * covers v*T - a*T^3/3. Example: an averaged speed of 2.5 times factor 2.0 gives v=5, a=0.2,
	 * T=5 ticks and a distance of 25 - 8.33 = 16.67.
	 */
	private boolean startMove() { 
		hasKineticBounceEffect = false;
		// calculates the duration
		if(dragVelocityStart != 0 && isKineticScroll) {
			dragVelocityStart *= VELOCITY_FACTOR;  // velocity adjusted factor
			dragVelocityAttenuation = VELOCITY_ATTENUATION; 
			kineticDuration = Math.sqrt(dragVelocityStart / dragVelocityAttenuation);	// timer ticks
			double distance = dragVelocityStart * kineticDuration - (dragVelocityAttenuation / 3.0) * (kineticDuration * kineticDuration * kineticDuration);
			if(KTest.DEBUG_SCROLL)System.out.println("---------START-> distance: " + distance + ", duration: " + kineticDuration + ", velocity: " + dragVelocityStart);
			
			// Overflow is how far the planned end would pass the edge at 0 (positive direction) or
			// the far edge at parent size minus content size (negative direction).
			double overflow;
			if (verticalScroll) {
				if(dragDirection > 0) {
					overflow = getY() + distance;
				}
				else {
					overflow = -(getY() - distance + (thisHeight - parentHeight));
				}
			}
			else {
				if(dragDirection > 0) {
					overflow = getX() + distance;
				}
				else {
					overflow = -(getX() - distance + (thisWidth - parentWidth));
				}
			}
						
			if(overflow > 0 ) {
				// Shortens the glide so it stops at the edge; when the overflow is over 100, 10
				// pixels are added so it runs slightly past and bounces. The attenuation is solved
				// again so the same v covers distance d: d = (2/3)*v^1.5/sqrt(a) gives a =
				// 4v^3/(9d^2).
				distance -= overflow;
				if(distance > 0) {
					if(overflow > 100) {
						distance += 10;
					}
					dragVelocityAttenuation = 4 * dragVelocityStart * dragVelocityStart * dragVelocityStart / (9 * distance * distance);
					kineticDuration = Math.sqrt(dragVelocityStart / dragVelocityAttenuation);	// timer ticks
					if(KTest.DEBUG_SCROLL)System.out.println(">>>>>>>>>"+"START-> distance: " + distance + ", duration: " + kineticDuration + ", velocity: " + dragVelocityStart);
				}
				else {
					// Already at or past the edge, so there is no glide.
					kineticDuration = 0;
				}
			}
			
			kineticDurationIndex = 0;
			// Glides of one tick or less are dropped; the first step runs at once instead of
			// waiting one timer interval.
			if(kineticDuration > 1) {			
				kineticMove();
				if(scrollAnim == null) {
					scrollAnim = new QTimer();
					scrollAnim.timeout.connect(this, "kineticMove()");
				}
				scrollAnim.start(KINETIC_TIMER_INTERVAL); 
				if(KINETIC_MEASURE_DEBUG) {
					kineticFrames = 0;
					kineticStart = System.currentTimeMillis();
				}
				return true;
			}
			stopMove();
			return false;
		}
		return false;
	}

	/**
	 * Timer slot for one glide step. The step length is the integral of v - a*t^2 over the tick, v
	 * - a/3*(i^3 - (i-1)^3); with v=5 and a=0.2 the first step is 4.93 and the fifth is 0.93. The
	 * glide ends on the tick where the remaining count drops below zero.
	 */
	public void kineticMove() {
		int kineticDurationPrevIndex = kineticDurationIndex;
		kineticDurationIndex++;
		kineticDuration -= 1;
		//start counting at 0 then advance 1 unit each time the listener ticks
		if(kineticDuration < 0) {
			kineticStopMove();
			return;
		}

		double path = dragVelocityStart - (dragVelocityAttenuation / 3.0) * (kineticDurationIndex*kineticDurationIndex*kineticDurationIndex - kineticDurationPrevIndex*kineticDurationPrevIndex*kineticDurationPrevIndex);
		if(KTest.DEBUG_SCROLL)System.out.println(kineticDurationIndex+"----------MOVE-> " + path);
		move(path * dragDirection, true, null, false);
		if(KINETIC_MEASURE_DEBUG) {
			kineticFrames++;
		}
	}
	
	/**
	 * Applies one step: a kinetic step adds pos to the current coordinate, while a drag places the
	 * content at the mapped mouse position minus firstMouseCoord. A drag may enter a band of
	 * bounceLength beyond either edge; a kinetic step gets no band.
	 */
	private void move(double pos, boolean kinetic, QPointF eventPos, boolean isScrollBarDragging) {
		double bounceLen = kinetic ? 0 : bounceLength;
		double panelPos;
		double leftBound;
		double parentSize;
		double thisSize;
		
		if (verticalScroll) {
			panelPos = getY() + pos;
			if(kinetic) {
				scrollPos = panelPos;
			}
			else {
				double xx = eventPos.x();
				double yy = eventPos.y();				
				scrollPos = mapToParent(xx, yy).y() - firstMouseCoord;
			}
			leftBound = parentHeight - thisHeight;
			parentSize = parentHeight;
			thisSize = thisHeight;
		}
		else {
			panelPos = getX() + pos;
			if(kinetic) {
				scrollPos = panelPos;
			}
			else {
				double xx = eventPos.x();
				double yy = eventPos.y();				
				scrollPos = mapToParent(xx, yy).x() - firstMouseCoord;
			}
			leftBound = parentWidth - thisWidth;
			parentSize = parentWidth;
			thisSize = thisWidth;
		}

		// Allows bounce effect
		double bounceLeftBound = leftBound - bounceLen;
		// Inside the allowed band. Once a drag passes an edge, the overshoot x is damped to
		// parentSize*(e-1)/(e+1) = parentSize*tanh(x/(2*parentSize)), which stays below
		// parentSize; e.g. x=100 with parentSize=400 gives 49.8.
		if (panelPos < bounceLen && panelPos > bounceLeftBound) {
			if(!kinetic) {
				// allows bounce effect when dragging by the mouse
				double diff = dragDirection > 0 ? bounceLen - scrollPos : scrollPos - bounceLeftBound;
				if(diff < bounceLength) {
					if(bounceAnim != null && QTimeLine.State.Running.equals(bounceAnim.state())) {
						bounceAnim.stop();
					}
					if(dragDirection > 0) {
						double e;
						// A scrollbar drag scales the overshoot by 1 - parent/content, e.g. 0.75
						// for 400 inside 1600.
						if(isScrollBarDragging) {
							double factor = 1 - (parentSize / thisSize);
							e = Math.exp(scrollPos * factor / parentSize);
						}
						else {
							e = Math.exp(scrollPos / parentSize);
						}
						scrollPos = ((e-1) / (e+1) * parentSize);
					}
					else {
						double e;
						if(isScrollBarDragging) {
							double factor = 1 - (parentSize / thisSize);
							e = Math.exp((leftBound - scrollPos) * factor / parentSize);
						}
						else {
							e = Math.exp((leftBound - scrollPos) / parentSize);
						}						
						scrollPos = leftBound - ((e-1) / (e+1) * parentSize);
					}
					isBounceSlowerMove = diff;
				}
				else {
					// Damping continues after the drag reverses, until the position crosses back
					// inside the edge; then it is switched off.
					if(isBounceSlowerMove != 0) {
						if(dragDirection < 0) {
							double e;
							if(isScrollBarDragging) {
								double factor = 1 - (parentSize / thisSize);
								e = Math.exp(scrollPos * factor / parentSize);
							}
							else {
								e = Math.exp(scrollPos / parentSize);
							}
							scrollPos = ((e-1) / (e+1) * parentSize);
							if(scrollPos < 0) {
								isBounceSlowerMove = 0;
							}
						}
						else {
							double e;
							if(isScrollBarDragging) {
								double factor = 1 - (parentSize / thisSize);
								e = Math.exp((leftBound - scrollPos) * factor / parentSize);
							}
							else {
								e = Math.exp((leftBound - scrollPos) / parentSize);
							}							
							scrollPos = leftBound - ((e-1) / (e+1) * parentSize);
							if(scrollPos > leftBound) {
								isBounceSlowerMove = 0;
							}
						}	
					}
				}
			}
		}
		else {
			// A kinetic step past an edge is still applied and marked for a bounce when the glide
			// ends; a drag beyond the band stops and is clamped to the band edge.
			if(kinetic) {
				hasKineticBounceEffect = true;
			}
			else {
				stopMove();
				scrollPos = scrollPos >= bounceLen ? bounceLen : bounceLeftBound;
			}
		}
		
		if(verticalScroll) {
			setY(scrollPos);
		}
		else {
			setX(scrollPos);
		}
		
		if(scrollPanel != null) {
			scrollPanel.scrollMove(scrollPos, kinetic);
		}
		
		// Counted for the FPS measurement.
		frameCount++;
		stepFrameCount++;
	}
	
	/**
	 * Animates back to the nearest edge when scrollPos is past 0 or past the far edge. scrollPos
	 * is set to the target before animating, so later calls see the in-range value; frame values
	 * are cut to int. The timeline is created once and reused, and its start is skipped if it is
	 * already running.
	 */
	private void startBounceEffect() {
		int startRange = 0, endRange = 0;
		double endBound;
		if(verticalScroll) {
			endBound = parentHeight - thisHeight;
		}
		else {
			endBound = parentWidth - thisWidth;
		}
		if(scrollPos > 0) {
			startRange = (int)scrollPos;
			endRange = 0;
			scrollPos = 0;
		}
		else if (endBound < 0) {
			if(scrollPos < endBound) {
				startRange = (int)scrollPos;
				endRange = (int)endBound;
				scrollPos = endBound;
			}
		}
		if(startRange != 0 || endRange != 0) {	//bounce again
			if(bounceAnim == null) {
				bounceAnim = new QTimeLine();
				bounceAnim.setDuration(BOUNCE_DURATION);
				bounceAnim.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(BOUNCE_ANIMATION_CURVE)));
				bounceAnim.frameChanged.connect(this, "bounceMove(int)");
				bounceAnim.finished.connect(this, "bounceStopMove()");
			}
			bounceAnim.setFrameRange(startRange, endRange);
			if(QTimeLine.State.NotRunning.equals(bounceAnim.state())) {
				bounceAnim.start();
			}
		}
	}
	
	/**
	 * Reports the press position, cancels any glide and prepares a drag from the press
	 * coordinates.
	 */
	public void mousePressEvent(QPointF pos, QPointF lastPos){
		if(scrollPanel != null) {
			scrollPanel.scrollPress(verticalScroll ? getY() : getX());
		}
		stopMove();
		initMove(pos, lastPos, null);		
	}
	
	/**
	 * Ends a drag: a glide starts if the averaged speed exceeds MIN_VELOCITY. The bounce then
	 * pulls a drag left in overshoot back to the edge; while scrollPos is in range it does
	 * nothing.
	 */
	public void mouseReleaseEvent(boolean ungrabMouse) {
		stopFPSTimer();
		if(ungrabMouse) {
			ungrabMouse();
		}		
		isBounceSlowerMove = 0;
		if(scrollPanel != null) {
			scrollPanel.scrollRelease(scrollPos);
			if(scrollInitiator != null) {
				scrollInitiator.mouseReleaseEvent();
			}
		}
		if(dragVelocityStart > MIN_VELOCITY) {
            startMove();
        }
        else {
            stopMove();
        }			
        startBounceEffect();
	}
	
	/**
	 * Moves are ignored unless initMove set canMove. Velocity is the average of this move's
	 * distance and the previous average, e.g. moves of 4 then 2 pixels give 4 then 3.
	 */
	public void mouseMoveEvent(QPointF pos, QPointF lastPos, boolean isScrollBarDragging){
		startFPSTimer();
		double moveDistance = verticalScroll ? pos.y() - lastPos.y() : pos.x() - lastPos.x();
		int moveDirection = moveDistance > 0 ? 1 : moveDistance < 0 ? -1 : 0;
        if (canMove && (moveDirection != 0)) {
			dragDirection = moveDirection;
			dragVelocityStart = Math.abs(moveDistance);
			if(dragPrevVelocityStart != 0) {
				dragVelocityStart = (dragVelocityStart + dragPrevVelocityStart) / 2.0;  //get average
			}
			dragPrevVelocityStart = dragVelocityStart;
				
			if(KTest.DEBUG_SCROLL)System.out.println("distance: " + moveDistance + ", interval: " + "?" + ", velocity: " + dragVelocityStart);			
			move(moveDistance, false, pos, isScrollBarDragging);
			if(dragVelocityStart < MIN_VELOCITY) {
	            stopMove();
	        }
        }
		else if (dragVelocityStart < MIN_VELOCITY) {
			stopMove();  //stop move if we get quick wide velocity from the first increments + decrements of the drag
		}
	}
	
	/** Listener of the bounce effect animation */
	public void bounceMove(int pos) {
		if(verticalScroll) {
			setY(pos);
		}
		else {
			setX(pos);
		}
	}
	
	/** Listener of the bounce effect animation stop. Clamps the position to the bounds, i.e. it is a safety net */
	public void bounceStopMove() {
		if(verticalScroll) {
			double topBounce = parentHeight - thisHeight;			
			if(scrollPos > 0) {
				scrollPos = 0;
				setY(scrollPos);
			}
			else if(scrollPos < topBounce) {
				scrollPos = topBounce;
				setY(scrollPos);				
			}
		}
		else {
			double leftBounce = parentWidth - thisWidth;
			if(scrollPos > 0) {
				scrollPos = 0;
				setX(scrollPos);				
			}
			else if(scrollPos < leftBounce) {
				scrollPos = leftBounce;
				setX(scrollPos);				
			}			
		}		
	}
	
	/** Prepares the scroll once the drag exceeds the minimum distance. 
	 * @return true if the scroll can be done */
	public boolean initMove(QPointF pos, QPointF lastPos, KScrollableComponent item) {
		return initMove(pos, lastPos, item, MIN_DISTANCE);
	}
	
	/** Prepares the scroll once the drag exceeds the given minimum distance. 
	 * @return true if the scroll can be done */
	public boolean initMove(QPointF pos, QPointF lastPos, KScrollableComponent item, double minDistanceDrag) {
		double diffPos;
		diffPos = verticalScroll ? pos.y() - lastPos.y() : pos.x() - lastPos.x();		

		return initMove(pos, item, diffPos, minDistanceDrag);
	}
	
	/**
	 * For scene mouse events, the drag distance is measured from the left-button press position,
	 * not from the previous event.
	 */
	boolean initMove(KScrollableComponent item, QGraphicsSceneMouseEvent event) {
		QPointF scenePos = event.scenePos();
		QPointF scenePressPos = event.buttonDownScenePos(Qt.MouseButton.LeftButton);
		double diffPos = verticalScroll ? scenePos.y() - scenePressPos.y() : scenePos.x() - scenePressPos.x();
		KUtils.refQObject(event);
		return initMove(scenePos, item, diffPos, MIN_DISTANCE);
	}	
	
	/** Prepares the scroll once the drag exceeds the minimum distance. 
	 * The item (coordinates) is the element dragged inside the panel (not the panel).
	 * @return true if the scroll can be done */
	private boolean initMove(QPointF pos, KScrollableComponent item, double diffPos, double minDistanceDrag) {
	
		if(KTest.DEBUG_SCROLL)System.out.println("START DRAG: " + diffPos + " > " + minDistanceDrag);
		// Sizes are read again on each call that passes the threshold, so a resize between drags
		// is picked up.
		if(Math.abs(diffPos) > minDistanceDrag) {
			//mouse pressed && initial movement > certain number of pixels
			QSizeF size = getParentSize();
			parentWidth = size.width();
			parentHeight = size.height();
			size = getSize();
			thisWidth = size.width();
			thisHeight = size.height();
			bounceLength = (verticalScroll ? parentHeight / 2.0 : parentWidth / 2.0);
			
			if(verticalScroll) {
				canMove = thisHeight > parentHeight;
			}
			else {
				canMove = thisWidth > parentWidth;
			}
			// content that fits in the parent is still scrollable (bounce only)
			if(ALWAYS_CAN_MOVE && !canMove) {
				canMove = true;
				if(verticalScroll) {
					// Treats the content as one pixel larger, so leftBound is -1 and the bounce
					// math has a non-zero range.
					thisHeight = parentHeight+1;
				}
				else {
					thisWidth = parentWidth+1;
				}
			}
			if(item == null) {
				firstMouseCoord = verticalScroll ? pos.y() : pos.x();
			}
			else {
				// With an item, the grab point is converted to the scroller's coordinates; this
				// needs getScroller to return an item, which the default does not.
				QPointF scrollerPos = getScroller().mapFromScene(pos);
				firstMouseCoord = verticalScroll ? scrollerPos.y() : scrollerPos.x();
			}
			return canMove;
		}
		// A drag shorter than the minimum distance resets the movement state.
		stopMove();
		return false;		
	}
	
	public int getDragDirection() {
		return dragDirection;
	}
	
	/** @return true if the element is being scrolled */ 
	public boolean isScrolling() {
		return dragDirection != 0;
	}	
	
	/** This is the element inside a panel, not the (parent) panel itself. */
	void setScrollInitiator(KScrollableComponent scrollInitiator) {
		this.scrollInitiator = scrollInitiator;	
	}	
	
	KScrollableComponent getScrollInitiator() {
		return scrollInitiator;	
	}	
	
	/**
	 * Disposes the native timers and nulls the fields, so later use creates them again.
	 */
	public void destroy() {
		if(scrollAnim != null) {
			scrollAnim.dispose();
			scrollAnim = null;
		}
		if(bounceAnim != null) {
			bounceAnim.dispose();
			bounceAnim = null;
		}
		if(fpsTimer != null) {
			fpsTimer.dispose();
			fpsTimer = null;
		}			
	}	
}
