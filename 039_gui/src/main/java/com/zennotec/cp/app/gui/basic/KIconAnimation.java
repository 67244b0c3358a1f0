/*
 * Drives an icon animation with a QTimeLine in one of three modes chosen by the constructor:
 * stepping through the frames of a multipart image, moving an opacity value between two pixmaps,
 * or turning by a fixed angle per step. start() builds the timeline on first use and connects its
 * frame signal to iconAnimationChanged, which stores the new frame and asks the attached component
 * to repaint only the icon bounds. The component's painting then reads the state back through
 * paintMultipartIcon, getIconRotation or getIconOpacity. Frames are dropped until setKComponent
 * attaches a component, and a disposed or disabled component also disables the animation.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

public class KIconAnimation {
	
    /**
     * The animation's own switch; isEnabled also checks the attached component.
     */
    private boolean enabled;
	
	/**
	 * Null until the first start(), so the timeline setters before that have no effect.
	 */
	private QTimeLine iconAnimation;
	
	private QRectF iconBounds;
	
	/**
	 * Start and end values for the multipart and opacity modes; it stays null in rotation mode,
	 * which is how the methods tell the modes apart.
	 */
	private int iconsRange[];
	
	/**
	 * Degrees per rotation step: 12 frames give 30.
	 */
	private double iconRotationAngle;
	
	private int iconRotationFrames;
	
	private int iconRotation;
	
	private KMultipartImage icon;
	
	private QPixmap opacityIcons[];
	
	/**
	 * Current multipart frame or current opacity percent, set by the timeline.
	 */
	private int iconIndex;
	
	private boolean endless;
	
	private KComponent component;
	
	private boolean multipartIcons;
	
	private boolean invertedAnimation;
	
	/**
	 * Modulus used when all multipart frames are painted.
	 */
	private int multipartFramesCount;
	
	private boolean forceAllMultipartFrames;
	
	/**
	 * Only stored and returned here; nothing in this class draws with it.
	 */
	private QPointF opacityIconPosition;
	
	private QColor lightColor;
	
	private QPainterPath lightPath;
	
    /**
     * A negative framesCount means endless looping, and its absolute value is the end frame: start
     * 2 and -10 give the range {2, 10}, endless, and 8 frames for the modulus.
     */
    public KIconAnimation(KMultipartImage multipartIcon, int startFrame, int framesCount) {
        if (multipartIcon == null || startFrame < 0) {
            throw new IllegalArgumentException("Illegal index argument.");
        }
        this.enabled = true;
        this.endless = (framesCount < 0);
        this.icon = multipartIcon;
        this.iconIndex = startFrame;
        this.iconsRange = new int[] { startFrame, Math.abs(framesCount) };
        this.multipartIcons = true;
        this.multipartFramesCount = Math.abs(framesCount) - Math.abs(startFrame);
        this.setPaintAllMultipartFrames(true);
    }
    
    /**
     * Opacities are percents from 0 to 100 with start not above end; the timeline runs once unless
     * start() is given a loop count.
     */
    public KIconAnimation(QPixmap iconON, QPixmap iconGLOW, int startOpacity, int endOpacity) {
        if (iconON == null || iconGLOW == null || startOpacity < 0 || startOpacity > 100 || endOpacity < 0
                || endOpacity > 100 || startOpacity > endOpacity) {
            throw new IllegalArgumentException("Illegal opacity argument.");
        }
        this.enabled = true;
        this.opacityIcons = new QPixmap[] { iconON, iconGLOW };
        this.iconIndex = startOpacity;
        this.iconsRange = new int[] { startOpacity, endOpacity };
    }
    
    /**
     * Rotation mode leaves iconsRange null and always loops; 8 frames give 45 degrees per step.
     */
    public KIconAnimation(int iconRotationFrames) {
        if (iconRotationFrames <= 0) {
            throw new IllegalArgumentException("Invalid rotation frames number.");
        }
        this.endless = true;
        this.enabled = true;
        this.iconRotationFrames = iconRotationFrames;
        this.iconRotationAngle = 360.00 / iconRotationFrames;
    }
    
    public void start(int durationInMillis) {
        start(durationInMillis, false);
    }
    
    public void start(int durationInMillis, boolean invertedAnimation) {
        // A loop count of -1 keeps the loop count set when the timeline was built.
        start(durationInMillis, invertedAnimation, -1);
    }
    
    public void start(int durationInMillis, boolean invertedAnimation, int loopCount) {
        start(durationInMillis, invertedAnimation, loopCount, null);
    }
    
    public void start(int durationInMillis, boolean invertedAnimation, int loopCount, int[] range) {
        // Returns without effect when no mode was set up or when disabled, including when the
        // component is disposed or disabled.
        if (((this.iconsRange == null) && (this.iconRotationFrames == 0)) || (!isEnabled())) {
            return;
        }
        this.invertedAnimation = invertedAnimation;
        // The frame range and default loop count are set only here, so later starts keep the range
        // of earlier ones unless one is passed. The slots are found by their signature strings, so
        // those method names and parameters must stay as they are.
        if (this.iconAnimation == null) {
            this.iconAnimation = new QTimeLine();
            this.iconAnimation.frameChanged.connect(this, "iconAnimationChanged(int)");
            this.iconAnimation.finished.connect(this, "iconAnimationFinished()");
            this.iconAnimation.setCurveShape(QTimeLine.CurveShape.LinearCurve);
            if (this.iconsRange != null) {
                this.iconAnimation.setFrameRange(this.iconsRange[0], this.iconsRange[1]);
                this.iconAnimation.setLoopCount(this.endless ? 0 : 1);
            } else if (this.iconRotationFrames > 0) {
                // The range goes one step past a full turn: 12 frames give 0 to 13, and step 12 is
                // 360 degrees.
                this.iconAnimation.setFrameRange(0, this.iconRotationFrames + 1);
                this.iconAnimation.setLoopCount(0);
            }
        }
        this.iconAnimation.setDirection(invertedAnimation ? QTimeLine.Direction.Backward : QTimeLine.Direction.Forward);
        this.iconAnimation.setDuration(durationInMillis);
        if (range != null) {
            this.iconAnimation.setFrameRange(range[0], range[1]);
        }
        if (loopCount >= 0) {
            this.iconAnimation.setLoopCount(loopCount);
        }
        // start() on a QTimeLine that is already running does not restart it, so stopping first
        // makes each call begin again from the start of the current direction.
        this.iconAnimation.stop();
        this.iconAnimation.start();
    }
	
    /**
     * This method set animation loop count.
     * 
     * @param count
     *            The loop count, 0 for endless.
     */
    public void setLoopCount(int count) {
        // A count set here stays in force across later start() calls that pass -1.
        if (iconAnimation != null) {
            this.iconAnimation.setLoopCount(count);
        }

    }

    /**
	 * This method set animation duration in milliseconds.
	 * 
     * @param durationInMillis
     *            The duration animation (in milliseconds).
     */
    public void setDuration(int durationInMillis) {
        if (iconAnimation != null) {
            this.iconAnimation.setDuration(durationInMillis);
        }

    }
	
    /**
	 * This method stops the icon animation.
	 */
    public void stop() {
        if (iconAnimation != null) {
            this.iconAnimation.stop();
        }

    }
	
    public boolean isAnimatedIconMultiparts() {
        return this.multipartIcons;
    }
	
    public boolean isAnimatedIconRotation() {
        return (this.iconRotationFrames > 0) && (isEnabled());
    }
	
    public boolean isAnimatedIconOpacity() {
        return (this.iconsRange != null) && (isEnabled());
    }
	
    /**
     * In multipart and opacity modes the frame becomes iconIndex, and in rotation mode the step
     * count; only the icon bounds are repainted.
     */
    protected void iconAnimationChanged(int value) {
        if (this.component == null) {
            return;
        }
        if (this.iconsRange != null) {
            this.iconIndex = value;
        } else if (this.iconRotationFrames > 0) {
            this.iconRotation = value;
        }
        QRectF ibounds = getIconBounds();
        this.component.repaint(ibounds);
        KUtils.refQObject(ibounds);
    }
	
    protected void iconAnimationFinished() {
    }
	
	public QRectF getIconBounds() {
		return iconBounds;
	}
	
	public void setIconBounds(QRectF iconBounds) {
		this.iconBounds = iconBounds;
	}
	
	/**
	 * Fills the bounds only once and only with a multipart icon, using its width and height.
	 */
	public void setIconBounds(int x, int y) {
		if (iconBounds == null && icon != null)
			this.iconBounds = new QRectF(x, y, icon.getWidth(), icon.getHeight());
	}
	
    public double getIconRotation() {
        // Step 4 at 30 degrees per step gives 120.
        return this.iconRotationAngle * this.iconRotation;
    }

    public int getIconOpacity() {
        return this.iconIndex;
    }

    public void setIconOpacity(int opacity) {
        if (isAnimatedIconRotation()) {
            throw new IllegalArgumentException("Icon opacity is not a valid property for rotation");
        }
        // The value must lie within the constructor range, and it is applied only while the
        // timeline is stopped, so a running animation wins.
        if ((opacity < this.iconsRange[0]) || (opacity > this.iconsRange[1])) {
            throw new IllegalArgumentException("Illegal opacity argument.");
        }
        if ((this.iconAnimation == null)
                || (this.iconAnimation.state().equals(QTimeLine.State.NotRunning))) {
            this.iconIndex = opacity;
            if (this.component != null) {
                this.component.repaint(this.iconBounds);
            }
        }
    }

    /**
     * This method set the frame range between which the animation range of
     * multipart icon will be performed. This method can be used, for example,
     * in order to move icon from begin frame to 'n' frame.
     * 
     * @param start
     *            The initial frame.
     * @param end
     *            The final frame.
     */
    public void setFrameRange(int start, int end) {
        // This writes into the same array that getFrameRange hands out. When all frames are
        // painted, the timeline range is shifted by iconIndex: {0, 8} with iconIndex 3 becomes 3
        // to 11, and painting wraps it with the modulus.
        this.iconsRange[0] = start;
        this.iconsRange[1] = end;
        if (this.iconAnimation != null) {
            if (this.forceAllMultipartFrames) {
                this.iconAnimation.setFrameRange(this.iconsRange[0] + this.iconIndex,
                        this.iconsRange[1] + this.iconIndex);
            } else {
                this.iconAnimation.setFrameRange(this.iconsRange[0], this.iconsRange[1]);
            }
        }
    }

    /**
     * This method restore current frame to {@code iconIndex} value.
     * 
     * @param iconIndex
     *            The frame.
     */
    public void resetCurrentFrame(int iconIndex) {
        // Only the all-frames mode shifts the timeline range; otherwise only the stored frame
        // changes.
        this.iconIndex = iconIndex;
        if ((this.iconAnimation != null) && (this.forceAllMultipartFrames)) {
            this.iconAnimation.setFrameRange(this.iconsRange[0] + iconIndex,
                    this.iconsRange[1] + iconIndex);
        }
    }

    /**
     * Returns the internal array itself, so changes by the caller change this animation.
     */
    public int[] getFrameRange() {
        return this.iconsRange;
    }

    public QPixmap[] getOpacityIcons() {
        return this.opacityIcons;
    }

    public void setPaintAllMultipartFrames(boolean forceAllMultipartFrames) {
        this.forceAllMultipartFrames = forceAllMultipartFrames;
    }

    public void paintMultipartIcon(QPainter painter, QPoint iconPos) {
        int xx = iconPos.x();
        int yy = iconPos.y();
        paintMultipartIcon(painter, xx, yy);
    }

    public void paintMultipartIcon(QPainter painter, int xx, int yy) {
        if (this.forceAllMultipartFrames) {
            int iconFrame;
            if (this.invertedAnimation) {
                // Java's % keeps the sign, so with 8 frames an iconIndex of 11 paints frame 3, and
                // an inverted iconIndex of 0 gives -1 and paints nothing.
                iconFrame = (this.iconIndex - 1) % this.multipartFramesCount;
            } else {
                iconFrame = this.iconIndex % this.multipartFramesCount;
            }
            if (iconFrame < 0) {
                return;
            }
            QPixmap frame = this.icon.getFrame(iconFrame);
            painter.drawPixmap(xx, yy, frame);
            KUtils.refQObject(frame);
        } else {
            // Without wrapping, iconIndex is used as the frame number itself, one lower when
            // inverted.
            QPixmap frame = this.invertedAnimation ? this.icon.getFrame(this.iconIndex - 1)
                    : this.icon.getFrame(this.iconIndex);
            painter.drawPixmap(xx, yy, frame);
            KUtils.refQObject(frame);
        }
    }

    public void setPaused(boolean paused) {
        if (this.iconAnimation != null) {
            this.iconAnimation.setPaused(paused);
        }
    }

    public int getCurrentFrame() {
        // Wraps the same way as forward painting and ignores the inverted offset.
        return this.forceAllMultipartFrames ? this.iconIndex % this.multipartFramesCount : this.iconIndex;
    }
    
    public QPixmap getCurrentFrameIcon() {
        return icon.getFrame(getCurrentFrame());
    }
        
    public boolean isActive() {
        return (this.iconAnimation != null)
                && QTimeLine.State.Running.equals(this.iconAnimation.state());
    }
    
    public boolean isEnabled() {
        // True only when the flag is set and, if a component is attached, it is neither disposed
        // nor disabled.
        return (this.enabled) && ((this.component == null) || ((!this.component.isDisposed()) && (((QGraphicsItem) this.component).isEnabled())));
    }
    
    public void setEnabled(boolean enabled) {
        // Repaints only when the value really changes.
        if (enabled == this.enabled) {
            return;
        }
        this.enabled = enabled;
        if (this.component != null) {
            this.component.repaint();
        }
    }
    
    public boolean isInvertedAnimation() {
        return this.invertedAnimation;
    }
    
    public void dispose() {
        if (this.iconAnimation != null) {
            // The component is detached too, so frames arriving afterwards are ignored.
            this.iconAnimation.dispose();
        }
        this.component = null;
    }
    
    public void setKComponent(KComponent component) {
        // Passing null stops the animation. The old component loses ItemUsesExtendedStyleOption
        // and the new one gains it, so the style option given to its paint carries the exposed
        // rectangle that the partial repaints of the icon bounds produce.
        if (component == null) {
            stop();
        }
        if (this.component != null) {
            ((QGraphicsItem) this.component).setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption, false);
        }
        this.component = component;
        if (this.component != null) {
            ((QGraphicsItem) this.component).setFlag(QGraphicsItem.GraphicsItemFlag.ItemUsesExtendedStyleOption, true);
        }
    }

    public KComponent getKComponent() {
        return this.component;
    }

    public QPointF getOpacityIconPosition() {
        return opacityIconPosition;
    }

    public void setOpacityIconPosition(QPointF opacityIconPosition) {
        this.opacityIconPosition = opacityIconPosition;
    }

    public QColor getLightColor() {
        return lightColor;
    }

    public QPainterPath getLightPath() {
        return lightPath;
    }

    public void setLightColor(QColor lightColor) {
        this.lightColor = lightColor;
    }

    public void setLightPath(QPainterPath lightPath) {
        this.lightPath = lightPath;
    }
	
}
