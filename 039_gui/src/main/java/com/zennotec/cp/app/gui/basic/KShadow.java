/*
 * Paints a drop shadow for a component, either through Qt's QGraphicsDropShadowEffect or, by
 * default, by filling a blur layer and a shadow layer with a translucent version of the effect
 * colour. The geometry is cached in shadowRect, blurRect and two shape paths; sourceChanged and
 * boundsChanged null shadowRect, so the next paint rebuilds it. With a KScrollableComponent
 * attached, both fills are clipped to that component's shape, intersected with any clip already on
 * the painter; without one, only the shadow rectangle is filled.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsDropShadowEffect;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;

public class KShadow extends QGraphicsDropShadowEffect {

	/**
	 * Any of these change flags invalidates the cached geometry.
	 */
	private final int BOUNDING_CHANGED_FLAGS = ChangeFlag.SourceBoundingRectChanged.value() | 
											   ChangeFlag.SourceInvalidated.value() | ChangeFlag.SourceAttached.value();

	/**
	 * Set by setKComponent and cleared on disposal; its presence selects the clipped painting
	 * path.
	 */
	private KScrollableComponent component;
	
	private QBrush shadowBrush;
	private QBrush blurBrush;
	private int blurRadius;
	
	/**
	 * When true, all painting is delegated to Qt's own drop-shadow implementation.
	 */
	private final boolean isQtImpl;
	
	private int offsetX;
	private int offsetY;
	
	private QRect 		shadowRect;
	private QRect 		blurRect;
	private QPainterPath shadowShape;
	private QPainterPath blurShape;
	
	public KShadow() {
		this(false);
	}

	public KShadow(final boolean isQtImpl) {
		super();
		
		this.isQtImpl = isQtImpl;
	}

	//
	// PAINT LOGIC
	//
	void drawEffect(final QPainter painter) {
		// Passes isRequested true, so on the component path only the shadow is painted, without
		// the source.
		draw0(painter, true);
	}
	
	protected void draw(final QPainter painter) {
		draw0(painter, false);
	}
	
	private void draw0(final QPainter painter, final boolean isRequested) {
		try {
			if (isQtImpl) {
				super.draw(painter);
				return;
			}

			// Both brushes are built once from color() with its alpha cut to a third, e.g. 255 →
			// 85; the blur brush uses a clone of that colour.
			if (shadowBrush == null) {
				final QColor color = color();
				final int alpha = color.alpha();
				color.setAlpha(alpha / 3);
				shadowBrush = new QBrush(color);
				
				final QColor copy = color.clone();
				blurBrush = new QBrush(copy);
				
				KUtils.refQObject(color);
				KUtils.refQObject(copy);
			}

			if (shadowRect == null) {
				_updateBoundingRect();
			} 
			
			if (component != null) {
				final QPainterPath prevPath = painter.clipPath();
				
				// An empty clip means the painter had none, so save/restore is used; otherwise the
				// shapes are intersected with the clip, and it is set back afterwards.
				final boolean isEmptyPath = prevPath.isEmpty();
				if (isEmptyPath) {
					painter.save();
				}
				
				final QPainterPath blurShapeFinal = isEmptyPath ? blurShape : blurShape.intersected(prevPath);
					
					if (KTest.DEBUG_PATH) {
						System.out.println("paint: " + this + 
								" setClipPath(blurShapeFinal) : QPainterPath@" + blurShapeFinal.nativeId());
					}
					// The blur layer is filled first and the shadow layer over it, each clipped to
					// its own shape.
					painter.setClipPath(blurShapeFinal);
					painter.fillRect(blurRect.x(), blurRect.y(), blurRect.width(), blurRect.height(), blurBrush);
					KUtils.refQObject(blurBrush);
						
					final QPainterPath shadowShapeFinal = isEmptyPath ? shadowShape : shadowShape.intersected(prevPath);
						
					if (KTest.DEBUG_PATH) {
						System.out.println("paint: " + this + 
								" setClipPath(shadowShapeFinal): QPainterPath@" + shadowShapeFinal.nativeId());
					}
							
							
					painter.setClipPath(shadowShapeFinal);
					painter.fillRect(shadowRect.x(), shadowRect.y(), shadowRect.width(), shadowRect.height(), shadowBrush);
					
				if (isEmptyPath) {
					painter.restore();
				} else {
					if (KTest.DEBUG_PATH) {
						System.out.println("paint: " + this + " setClipPath(prevPath): QPainterPath@" + prevPath.nativeId());
					}
			
					painter.setClipPath(prevPath);	
				}
			
				// The source is drawn antialiased, then the hint is switched off again.
				if (!isRequested) {
					painter.setRenderHint(QPainter.RenderHint.Antialiasing, true);
			        super.drawSource(painter);
					painter.setRenderHint(QPainter.RenderHint.Antialiasing, false);
				}
					
				KUtils.refQObject(blurShapeFinal);
				KUtils.refQObject(shadowShapeFinal);
				KUtils.refQObject(prevPath);
				if (KTest.DEBUG_PATH) {
					final long l1 = blurShapeFinal.nativeId();
					final long l2 = shadowShapeFinal.nativeId();
					final long l3 = prevPath.nativeId();
					if (KTest.DEBUG_PATH) {
						System.out.println("paint: +" + this + " refs: blurShapeFinal=QPainterPath@" + l1 +
								", shadowShapeFinal=QPainterPath@" + l2 + 
								", prev=QPainterPath@" + l3);
					}
				}
			} else {
				painter.fillRect(shadowRect, shadowBrush);
		        super.drawSource(painter);				
			
				KUtils.refQObject(shadowRect);
			}
		} catch (Throwable t) {
			// Errors are logged and not rethrown, so one failed paint does not stop later paints.
			Logger.error("Exception in draw: " + this, t);
			if (KUtils.isDebugOn()) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores half of blurRadius(); a zero offset becomes a 1-pixel shift. Example: xOffset 4 and
	 * blurRadius 6 give radius 3, so the shadow shifts 4 − 3 = 1 and the blur shifts 4. adjust
	 * with equal deltas on both corners moves a rectangle without resizing it.
	 */
	protected void _updateBoundingRect() {
		blurRadius = (int) (blurRadius() / 2);
		offsetX = (int) xOffset();
		offsetY = (int) yOffset();

		final QRectF bounds = boundingRect();
		
		final int shadowOffX = offsetX == 0 ? 1 : offsetX - blurRadius;
		final int shadowOffY = offsetY == 0 ? 1 : offsetY - blurRadius;
		shadowRect = bounds.toRect();
		shadowRect.adjust(shadowOffX, shadowOffY, shadowOffX, shadowOffY);
		
		final int blurOffX = offsetX == 0 ? 1 : offsetX;
		final int blurOffY = offsetY == 0 ? 1 : offsetY;
		blurRect = bounds.toRect();
		blurRect.adjust(blurOffX, blurOffY, blurOffX, blurOffY);
		
		if (component != null) {
			final double arcRadius = component.getRounded();
			
			shadowShape = component.createShapePath(
					shadowOffX, shadowOffY, component.getWidth() + shadowOffX, component.getHeight() + shadowOffY,
					arcRadius, arcRadius);
			// The blur shape uses twice the arc radius vertically.
			blurShape = component.createShapePath(
					blurOffX, blurOffY, component.getWidth() + blurOffX, component.getHeight() + blurOffY,
					arcRadius, arcRadius + arcRadius);
		}
	}
	
	public int getOffsetX() {
		return offsetX;
	}
	
	public int getOffsetY() {
		return offsetY;
	}

	protected void sourceChanged(final ChangeFlags flags) {
		if ((flags.value() & BOUNDING_CHANGED_FLAGS) != 0) {
			shadowRect = null;
		}

		super.sourceChanged(flags);
	}
	
	/**
	 * Forces a geometry rebuild on the next paint.
	 */
	public void boundsChanged() {
		shadowRect = null;
	}
	
	void setKComponent(final KScrollableComponent component) {
		this.component = component;
	}
	
	protected void disposed() {
		super.disposed();

		component = null;
	}
}
