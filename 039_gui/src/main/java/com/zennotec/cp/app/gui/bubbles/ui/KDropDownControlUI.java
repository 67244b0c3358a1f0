/*
 * Draws a drop-down control: a rounded pill header when closed, or a header, gradient content area
 * and footer with an up icon when expanded. The constructor picks one of two size sets from
 * KUtils.is9Inch and the isRTC flag, then derives bounds and piece widths from those sizes and the
 * skin image widths. installDefaults pushes the resulting rectangles and icons into the control.
 * paint then reads the control's expanded flag, expand height, content bounds, saving progress,
 * text and icon on every call. The saving rectangle and its clip path are built once and reused,
 * and savingRect is changed on each saving paint.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KDropDownControl;
import com.zennotec.cp.app.gui.bubbles.KMultipleSceneControl;
import com.zennotec.cp.app.gui.bubbles.KRGBLightControl;
import com.zennotec.cp.app.gui.bubbles.KSceneControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

public class KDropDownControlUI extends KComponentUI  {

    // Fonts and colors
    public final QFont FONT = KSkinManager.getFont("ControlFrame", "State Display Font");

    public final QColor FOREGROUND_INACTIVE = KSkinManager.getColor("ControlFrame", "Foreground");
    /**
     * Used for all header text, whether or not the control is enabled.
     */
    public final QColor FOREGROUND_ACTIVE = KSkinManager.getColor("ControlFrame", "Headline Activated");
    public final QColor ROW_BACKGOUND = KSkinManager.getColor("RoomView", "Saving Background");
    public final QColor SAVING_BACKGOUND = KSkinManager.getColor("RoomView", "Saving Background");
    

    // Images and other drawables
    final QPixmap MIDDLE_RECT_BG  = KSkinManager.getImage("51", "007").getFrame(0);
    /**
     * The closed header is drawn from these two semicircle end caps with MIDDLE_RECT_BG stretched
     * between them.
     */
    final QPixmap LEFT_SEMI_CIRCLE  = KSkinManager.getImage("51", "003").getFrame(0);
    final QPixmap RIGHT_SEMI_CIRCLE = KSkinManager.getImage("51", "004").getFrame(0);
    
    /**
     * Frame 0 of each header image is the plain piece; the SELECTED fields hold frame 1.
     */
    final QPixmap HEADER_LEFT = KSkinManager.getImage("51", "008").getFrame(0);
    final QPixmap HEADER_LEFT_SELECTED = KSkinManager.getImage("51", "008").getFrame(1);
    final QPixmap HEADER_RIGHT = KSkinManager.getImage("51", "009").getFrame(0);
    final QPixmap HEADER_RIGHT_SELECTED = KSkinManager.getImage("51", "009").getFrame(1);
    final QPixmap HEADER_MIDDLE = KSkinManager.getImage("51", "010").getFrame(0);
    final QPixmap HEADER_MIDDLE_SELECTED = KSkinManager.getImage("51", "010").getFrame(1);
    
    private final QPixmap FOOTER_LEFT = KSkinManager.getImage("51", "011").getFrame(0);
    private final QPixmap FOOTER_RIGHT = KSkinManager.getImage("51", "012").getFrame(0);
    private final QPixmap FOOTER_MIDDLE = KSkinManager.getImage("51", "013").getFrame(0);
    /**
     * A one-pixel-high strip cut from the bottom row of HEADER_LEFT and stretched down the left
     * and right edges of the expanded control.
     */
    private final QPixmap BORDER_BG; // created in the constructor
    private final QPixmap UP_ICON;

   
    public final QColor SEPARATOR_BG1 = KSkinManager.getColor("Flyout", "Separator 1");
    public final QColor SEPARATOR_BG2 = KSkinManager.getColor("Flyout", "Separator 2");
  
    /**
     * Vertical gradient spanning CONTENT_HEIGHT, filled into the content bounds when expanded.
     */
    private final QBrush CONTENT_BG;

    // Geometry for the control
    public final int BORDER_SIZE; 
    /**
     * X and Y equal BORDER_SIZE: the bubble's top-left corner inside the outer bounds, which
     * include a border on every side.
     */
    public final int X; 
    public final int Y;

    final int BUBBLE_HEIGHT_CLOSED;
    final int BUBBLE_HEIGHT_EXPANDED;
    final int BUBBLE_WIDTH;

    /**
     * Each bounds value adds BORDER_SIZE on both sides; on a 9-inch screen the width is 121 + 2*4
     * = 129 and the closed height is 46 + 8 = 54.
     */
    public final int BOUNDS_HEIGHT_EXPANDED;
    public final int BOUNDS_HEIGHT_CLOSED;
    public final int BOUNDS_WIDTH; 

    public final int HEADER_HEIGHT;
    public final int FOOTER_HEIGHT;

    /**
     * The space between header and footer; for example 9-inch non-RTC gives 204 - 46 - 32 = 126,
     * which is exactly three 42-pixel rows.
     */
    public final int CONTENT_HEIGHT;
    public final int ROW_HEIGHT;

    /**
     * Stretched widths: the fixed-width end pieces take their image widths, and the middle fills
     * what is left of BOUNDS_WIDTH.
     */
    final int W_MIDDLE_RECT;
    final int W_RIGHT_SEMI_CIRCLE;
    final int W_LEFT_SEMI_CIRCLE;

    final int W_HEADER_FOOTER_LEFT; 
    final int W_HEADER_FOOTER_RIGHT; 
    final int W_HEADER_FOOTER_MIDDLE; 

    private final int UP_ICON_X;
    private final int UP_ICON_Y;

    final int HEADER_MODE_ICON_X;
    final int HEADER_MODE_ICON_Y;

    private final int HEADER_TEXT_LEFT_INSET;
    final int HEADER_TEXT_BOTTOM_INSET;
    public final int HEADER_TEXT_WIDTH;

    /**
     * Position of the double-line header divider; the mode icon sits to its left and the text
     * starts two pixels to its right.
     */
    int  VERTICAL_SEPARATOR_X;
    
    // FontMetrics for computing text size
    public final QFontMetricsF fontMetrix;
       
    /**
     * Rounded clip shaped like the closed header, so the saving fill keeps the pill outline.
     */
    private final QPainterPath savingClip;
    private final QRectF savingRect;
    private final int savingRectWidth;

    private final QPixmap savingConfirmationIcon;

    private final KMultipartImage activeSceneIcon;

    public KDropDownControlUI() {
        this(false);
    }
    /**
     * isRTC gives a taller expanded bubble with a different row height; both size sets follow the
     * same derivation below.
     */
    public KDropDownControlUI(boolean isRTC) {
        UP_ICON = KSkinManager.getImage("03","073").getFrame(0);
             
        if(KUtils.is9Inch()) {
            BORDER_SIZE = 4;
            X = BORDER_SIZE;
            Y = BORDER_SIZE;
            BUBBLE_WIDTH = 121;
            BUBBLE_HEIGHT_CLOSED = 46;
            BUBBLE_HEIGHT_EXPANDED = isRTC ? 261 : 204;

            HEADER_HEIGHT = 46;
            FOOTER_HEIGHT = 32;

            UP_ICON_X = X+51;
            UP_ICON_Y = 5;

            HEADER_TEXT_WIDTH = 64;
            HEADER_MODE_ICON_X = X + 8;
            HEADER_MODE_ICON_Y = Y + 8;
            HEADER_TEXT_LEFT_INSET = 5;
            HEADER_TEXT_BOTTOM_INSET = 18;
            ROW_HEIGHT = isRTC ? 44 : 42;
            VERTICAL_SEPARATOR_X = X + 44;

        } else {
            BORDER_SIZE = 5;
            X = BORDER_SIZE;
            Y = BORDER_SIZE;
            BUBBLE_WIDTH = 176;
            BUBBLE_HEIGHT_CLOSED = 70;
            BUBBLE_HEIGHT_EXPANDED = isRTC ? 395 : 323;

            HEADER_HEIGHT = 70;
            FOOTER_HEIGHT = 46;

            UP_ICON_X = X+75;
            UP_ICON_Y = 10;

            HEADER_TEXT_WIDTH = 93;
            HEADER_MODE_ICON_X = X + 11;
            HEADER_MODE_ICON_Y = Y + 11;
            HEADER_TEXT_LEFT_INSET = 7;
            HEADER_TEXT_BOTTOM_INSET = 29;
            ROW_HEIGHT = isRTC ? 68 : 69;
            VERTICAL_SEPARATOR_X = X + 66;
        }
        // The derived sizes must follow the branch above because every one of them reads the
        // per-screen values.
        BOUNDS_HEIGHT_CLOSED = BUBBLE_HEIGHT_CLOSED + BORDER_SIZE * 2;
        BOUNDS_HEIGHT_EXPANDED = BUBBLE_HEIGHT_EXPANDED + BORDER_SIZE * 2;
        BOUNDS_WIDTH = BUBBLE_WIDTH + BORDER_SIZE * 2;

        CONTENT_HEIGHT = BUBBLE_HEIGHT_EXPANDED - HEADER_HEIGHT - FOOTER_HEIGHT;

        W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width();
        W_RIGHT_SEMI_CIRCLE  = RIGHT_SEMI_CIRCLE.width();
        // Depends on the semicircle images already being loaded by their field initialisers, which
        // run before this constructor body.
        W_MIDDLE_RECT = BOUNDS_WIDTH - W_LEFT_SEMI_CIRCLE - W_RIGHT_SEMI_CIRCLE;

        W_HEADER_FOOTER_LEFT = HEADER_LEFT.width();
        W_HEADER_FOOTER_RIGHT = HEADER_RIGHT.width();
        W_HEADER_FOOTER_MIDDLE = BOUNDS_WIDTH - W_HEADER_FOOTER_LEFT -W_HEADER_FOOTER_RIGHT;
        
        // copy(x, y, w, h) takes the last pixel row (height - 1), BORDER_SIZE pixels wide.
        BORDER_BG = HEADER_LEFT.copy(0, HEADER_LEFT.height()-1, BORDER_SIZE, 1);
        CONTENT_BG = new QBrush(KSkinManager.getLinearGradient("RoomView", "Function Area Background", 
                0, 0, 0, CONTENT_HEIGHT));
       
        fontMetrix = new QFontMetricsF(FONT);
        
        activeSceneIcon = KSkinManager.getImage("05", "100");

        // One pixel wider and taller than the bubble, starting at X-1, Y-1, so the fill covers the
        // header edge.
        savingRectWidth = BUBBLE_WIDTH + 1;
        savingRect = new QRectF(X-1, Y-1, savingRectWidth, BUBBLE_HEIGHT_CLOSED + 1);
        savingClip = new QPainterPath();
        // Corner radii are relative: 45% of half the width and 95% of half the height, which gives
        // almost fully round ends.
        savingClip.addRoundedRect(savingRect, 45, 95, Qt.SizeMode.RelativeSize);

        savingConfirmationIcon = KSkinManager.getImage("05", "101").getFrame(1);
    }

  
    @Override
    public void installDefaults(KComponent component) {
    	
    	// The control must be a KDropDownControl and, for the casts below, also a KSceneControl;
    	// otherwise a ClassCastException is thrown.
    	KDropDownControl control = (KDropDownControl)component;

        // Starts closed; the outer bounds include the border.
        control.setBounds(0, 0, BOUNDS_WIDTH, BOUNDS_HEIGHT_CLOSED);

        control.setHeaderBounds(new QRectF(BORDER_SIZE, BORDER_SIZE, 
        		BUBBLE_WIDTH, HEADER_HEIGHT));

        // The header area left of the separator, from the border to VERTICAL_SEPARATOR_X.
        control.setHeaderLeftBounds(new QRectF(BORDER_SIZE, BORDER_SIZE, 
        		(VERTICAL_SEPARATOR_X - BORDER_SIZE), HEADER_HEIGHT));
        
        // The content starts below the header with almost zero height, so the closed control shows
        // no content; paint fills whatever getContentBounds returns at the time.
        control.setContentBounds(new QRectF(BORDER_SIZE, BORDER_SIZE + HEADER_HEIGHT, 
                BUBBLE_WIDTH, .001) );
       
        control.setFooterBounds(new QRectF(BORDER_SIZE, BORDER_SIZE + HEADER_HEIGHT + CONTENT_HEIGHT, 
                BUBBLE_WIDTH, FOOTER_HEIGHT));

        // Text sits right of the separator. Its top is placed so the baseline lands
        // HEADER_TEXT_BOTTOM_INSET above the bubble bottom: closed height minus border minus inset
        // minus font height, plus descent and one pixel.
        control.setTextBounds(new QRectF(VERTICAL_SEPARATOR_X + 2 + HEADER_TEXT_LEFT_INSET,
                BOUNDS_HEIGHT_CLOSED - BORDER_SIZE - HEADER_TEXT_BOTTOM_INSET - fontMetrix.height() + fontMetrix.descent() + 1, 
                HEADER_TEXT_WIDTH, fontMetrix.height()));
        
        
        // Only multiple-scene controls get separate active (frame 0) and inactive (frame 2) icons.
        if (control instanceof KMultipleSceneControl) {
            ((KSceneControl)control).setActiveIcon(activeSceneIcon.getFrame(0));
            ((KSceneControl)control).setInactiveIcon(activeSceneIcon.getFrame(2));
        }
        
        ((KSceneControl)control).setConfirmIcon(savingConfirmationIcon);
    }

    @Override
    public void paint(QPainter painter, KComponent component) {
        
        // Expanded and closed states draw different outlines; only the closed path dims a disabled
        // control to half opacity.
        KDropDownControl control = (KDropDownControl)component;

        if(control.isExpanded()) {

            // The control supplies the current expansion height, so borders and footer follow it
            // rather than the fixed CONTENT_HEIGHT.
            final int heightExpanded = control.getExpandHeight();
            
            // Header
            paintHeader(painter, control, true);

            final int contentY = Y + HEADER_HEIGHT;

            // Left and Right borders
            painter.drawPixmap(0, contentY, BORDER_SIZE, heightExpanded, BORDER_BG);
            // The border strip is stretched over the expansion height on both outer edges,
            // starting below the header.
            painter.drawPixmap(BOUNDS_WIDTH - BORDER_SIZE, contentY, BORDER_SIZE, heightExpanded, BORDER_BG);
            
            // Content
            QRectF cbounds = control.getContentBounds();
            // Coordinates are truncated to int before filling.
            painter.fillRect((int)cbounds.x(), (int)cbounds.y(), (int)cbounds.width(), (int)cbounds.height(), CONTENT_BG);

            // Footer
            painter.setOpacity(0.9);
            // The footer sits right after the current expansion, so it moves as getExpandHeight
            // changes.
            final int footerY = contentY + heightExpanded;
            painter.drawPixmap(0, footerY, FOOTER_LEFT);
            painter.drawPixmap(W_HEADER_FOOTER_LEFT, footerY, W_HEADER_FOOTER_MIDDLE, FOOTER_HEIGHT+BORDER_SIZE, FOOTER_MIDDLE);
            painter.drawPixmap(W_HEADER_FOOTER_LEFT + W_HEADER_FOOTER_MIDDLE, footerY, FOOTER_RIGHT);
         
            painter.drawPixmap(UP_ICON_X, footerY + UP_ICON_Y, UP_ICON);
            // Restores full opacity so later painting is not left at 0.9.
            painter.setOpacity(1);
        }
        else {
            // Header
            boolean isEnabled = ((QGraphicsItem)component).isEnabled();
            // paintHeader changes opacity only when the component is enabled, so 0.5 applies to
            // every header layer, including text and icon.
            if (!isEnabled) {
                painter.setOpacity(0.5);
            }
            paintHeader(painter, control, false);
            if (!isEnabled) {
                painter.setOpacity(1);
            }
        }
    }


    /**
     * Layer order is background, saving fill (closed only), separator, then text and icon. For an
     * enabled control the background is drawn at 0.9 opacity and the text and icon at full
     * opacity.
     */
    public void paintHeader(QPainter painter, KDropDownControl component, boolean expanded) {

        if(((QGraphicsItem)component).isEnabled()){
            painter.setOpacity(0.9);
        }
    	if (expanded) {
            painter.drawPixmap(0, 0, HEADER_LEFT);
            // Middle strips cover the top border plus the header height; two strips meet at the
            // separator x, and the right piece is placed at BOUNDS_WIDTH minus the semicircle
            // width.
            painter.drawPixmap(W_HEADER_FOOTER_LEFT, 0, VERTICAL_SEPARATOR_X-W_HEADER_FOOTER_LEFT, HEADER_HEIGHT+BORDER_SIZE, HEADER_MIDDLE);
            painter.drawPixmap(VERTICAL_SEPARATOR_X, 0, BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE-VERTICAL_SEPARATOR_X, HEADER_HEIGHT+BORDER_SIZE, HEADER_MIDDLE);
            painter.drawPixmap(BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE, 0, HEADER_RIGHT);
        }
        else {
            painter.drawPixmap(0, 0, LEFT_SEMI_CIRCLE);
            // The closed middle piece stretches over the whole closed bounds height, border
            // included.
            painter.drawPixmap(W_LEFT_SEMI_CIRCLE, 0, W_MIDDLE_RECT, BOUNDS_HEIGHT_CLOSED, MIDDLE_RECT_BG);
            painter.drawPixmap(W_LEFT_SEMI_CIRCLE + W_MIDDLE_RECT, 0, RIGHT_SEMI_CIRCLE);
            
            // The progress fill is drawn only in the closed state and only for these two control
            // types.
            if (component instanceof KMultipleSceneControl || component instanceof KRGBLightControl) {
                paintSavingState(painter, component);                
            }
        }        
        
        paintHeaderSeparator(painter);

        if(((QGraphicsItem)component).isEnabled()){
            painter.setOpacity(1);
        }
    	paintHeaderText(painter, component);
        
        paintHeaderIcon(painter, component);
    }

    /**
     * Progress is divided by 100.0, so an integer percentage gives a fractional share. On a 9-inch
     * screen savingRectWidth is 122, so 50 gives a width of 61.
     */
    protected void paintSavingState(QPainter painter, KDropDownControl component) {

        // Saving fills the header from the left in proportion to the progress
        if (((KSceneControl)component).isSavingState()) {
            if (KTest.DEBUG_PATH) System.out.println("paintSavingState: " + component + " setClipPath(savingClip): QPainterPath@" + savingClip.nativeId());
            painter.setClipPath(savingClip);
            // setX runs before setWidth because setting x moves the left edge; the final width is
            // then set to the progress share.
            savingRect.setX(X - 1);
            savingRect.setWidth(savingRectWidth * (((KSceneControl)component).getSavingProgress() / 100.0));
            painter.fillRect((int)savingRect.x(), (int)savingRect.y(), (int)savingRect.width(), (int)savingRect.height(), SAVING_BACKGOUND);
            // Turns clipping off again so separator, text and icon are not cut to the pill path.
            painter.setClipping(false);
        }
        // RGB light restoring fills the header from the right
        else if (component instanceof KRGBLightControl) {
            KRGBLightControl rgbControl = (KRGBLightControl)component;
            if (rgbControl.isRestoringState()) {
                if (KTest.DEBUG_PATH) System.out.println("paintSavingState: " + component + " setClipPath(savingClip): QPainterPath@" + savingClip.nativeId());
                painter.setClipPath(savingClip);
                double restoringWidth = savingRectWidth * (((KSceneControl)component).getSavingProgress() / 100.0);
                // Anchors the fill to the right edge. With width 122, X 4 and progress 50, x = 122
                // - 61 + 4 = 65, so the fill runs from 65 to 126.
                savingRect.setX(savingRectWidth - restoringWidth + X);
                savingRect.setWidth(restoringWidth);
                painter.fillRect((int)savingRect.x(), (int)savingRect.y(), (int)savingRect.width(), (int)savingRect.height(), SAVING_BACKGOUND);
                painter.setClipping(false);
            }
        }
    }
    public void paintHeaderIcon(QPainter painter, KDropDownControl component) {

        // Nothing is drawn when the control has no icon.
        final QPixmap headerIcon = ((KSceneControl)component).getIcon();
        if (headerIcon != null) {
            painter.drawPixmap(HEADER_MODE_ICON_X, HEADER_MODE_ICON_Y, headerIcon);
            KUtils.refQObject(headerIcon);
        }
    }

    public void paintHeaderSeparator(QPainter painter) {

        // Two adjacent one-pixel lines in different colors span the header height from Y to Y +
        // HEADER_HEIGHT - 1.
        painter.setPen(SEPARATOR_BG1);
        painter.drawLine(VERTICAL_SEPARATOR_X, Y, VERTICAL_SEPARATOR_X, Y+HEADER_HEIGHT-1);
        painter.setPen(SEPARATOR_BG2);
        painter.drawLine(VERTICAL_SEPARATOR_X+1, Y, VERTICAL_SEPARATOR_X+1, Y+HEADER_HEIGHT-1);
    }

    public void paintHeaderText(QPainter painter, KDropDownControl component) {

    	// Uses the control's elided text; a null text draws nothing, and it is aligned to the
    	// bottom left of the bounds set in installDefaults.
    	String text = component.getElidedText();
        if (text != null) {
        	painter.setPen(FOREGROUND_ACTIVE);
        	painter.setFont(FONT);
            painter.drawText(component.getTextBounds(), KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_LEFT, text);
        }

    }

}
