/*
 * Paints a bubble with a rounded left end, a first button, a two-line text area, two more buttons
 * and a rounded right end, and reports the three button hit rectangles. The constructor loads skin
 * images and computes a fixed layout for the 9-inch screen or the other size, and both paint and
 * getButtonsBounds reuse it, so painted buttons and hit areas line up. paint reads the selected
 * button, mouse-pressed state, per-button colour code, icons and text from the KPhoneControl on
 * every call. A button's background switches to its pressed frame only while the mouse is pressed
 * on that button.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KPhoneControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetrics;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * Stateless across paints: every field is final and set once in the constructor, so one instance
 * can serve any number of components of the same screen size.
 */
public class KPhoneControlUI extends KComponentUI {   
    
    // Font, colors and images
    private final QFont FONT;
    /**
     * Pen colour for both text lines.
     */
    private final QColor FOREGROUND;
    private final QPixmap MIDDLE_RECT_BG; // Button bg
    private final QPixmap MIDDLE_RECT_BG_SELECTED;
    private final QPixmap LEFT_SEMI_CIRCLE;
    private final QPixmap RIGHT_SEMI_CIRCLE;
    private final QPixmap LEFT_SEMI_CIRCLE_SELECTED;
    private final QPixmap RIGHT_SEMI_CIRCLE_SELECTED;
    /**
     * Red and green variants exist only for the middle and left pieces; the right end always uses
     * the plain images, whatever colour button 3 has.
     */
    private final QPixmap MIDDLE_RECT_BG_RED;
    private final QPixmap MIDDLE_RECT_BG_SELECTED_RED;
    private final QPixmap LEFT_SEMI_CIRCLE_RED;
    private final QPixmap LEFT_SEMI_CIRCLE_SELECTED_RED;
    private final QPixmap MIDDLE_RECT_BG_GREEN;
    private final QPixmap MIDDLE_RECT_BG_SELECTED_GREEN;
    private final QPixmap LEFT_SEMI_CIRCLE_GREEN;
    private final QPixmap LEFT_SEMI_CIRCLE_SELECTED_GREEN;
    /**
     * Drawn as two adjacent one-pixel vertical lines, first colour on the left, to form each
     * divider.
     */
    private final QColor SEPARATOR_BG1;
    private final QColor SEPARATOR_BG2;
    
    private final int BORDER_SIZE;
    /**
     * Offset of the bubble inside the component, equal to the border size on both axes.
     */
    public final int X;
    public final int Y;
    private final int BUBBLE_HEIGHT;
    private final int BUBBLE_WIDTH;
    private final int BOUNDS_HEIGHT;
    private final int BOUNDS_WIDTH;
    private final int ICON_X;
    private final int ICON_Y;
    private final int TEXT_WIDTH;
    private final int TEXT_INSET_LEFT;
    private final int TEXT_INSET_RIGHT;
    private final int TEXT1_BASELINE;
    private final int TEXT2_BASELINE;
    
    /**
     * Widths of the end pieces, used to shorten the first and last button backgrounds so the ends
     * fit without overlap.
     */
    private final int W_RIGHT_SEMI_CIRCLE;
    private final int W_LEFT_SEMI_CIRCLE;
    
    private final int BUTTON_WIDTH;
    
    /**
     * Hit rectangles in component coordinates, matching where paint draws each button.
     */
    private final QRect button1Bounds; 
    private final QRect button2Bounds;
    private final QRect button3Bounds;
    
    private final QFontMetrics FONT_METRICS;

    public KPhoneControlUI() {
        this.FONT = KSkinManager.getFont("ControlFrame", "State Display Font");
        this.FOREGROUND = KSkinManager.getColor("ControlFrame", "State Display Color");
        
        // Get button background graphics
        KMultipartImage middleBg = KSkinManager.getImage("51", "007");
        KMultipartImage leftBg = KSkinManager.getImage("51", "003");
        KMultipartImage rightBg = KSkinManager.getImage("51", "004");        
        // Frame 0 of each multipart image is the normal look and frame 1 the pressed look.
        this.MIDDLE_RECT_BG = middleBg.getFrame(0);
        this.MIDDLE_RECT_BG_SELECTED = middleBg.getFrame(1);
        this.LEFT_SEMI_CIRCLE = leftBg.getFrame(0);
        this.LEFT_SEMI_CIRCLE_SELECTED = leftBg.getFrame(1);
        this.RIGHT_SEMI_CIRCLE = rightBg.getFrame(0);
        this.RIGHT_SEMI_CIRCLE_SELECTED = rightBg.getFrame(1);
        
        
        // Red buttons
        middleBg = KSkinManager.getImage("51", "017");
        leftBg = KSkinManager.getImage("51", "015");
        this.MIDDLE_RECT_BG_RED = middleBg.getFrame(0);
        this.MIDDLE_RECT_BG_SELECTED_RED = middleBg.getFrame(1);
        this.LEFT_SEMI_CIRCLE_RED = leftBg.getFrame(0);
        this.LEFT_SEMI_CIRCLE_SELECTED_RED = leftBg.getFrame(1);
        
        // green buttons
        middleBg = KSkinManager.getImage("51", "016");
        leftBg = KSkinManager.getImage("51", "014");
        this.MIDDLE_RECT_BG_GREEN = middleBg.getFrame(0);
        this.MIDDLE_RECT_BG_SELECTED_GREEN = middleBg.getFrame(1);
        this.LEFT_SEMI_CIRCLE_GREEN = leftBg.getFrame(0);
        this.LEFT_SEMI_CIRCLE_SELECTED_GREEN = leftBg.getFrame(1);
        
        
        // Display text separator
        this.SEPARATOR_BG1 = KSkinManager.getColor("Flyout", "Separator 1");
        this.SEPARATOR_BG2 = KSkinManager.getColor("Flyout", "Separator 2");      
        
        // Widths of the semicircular end images
        this.W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width();
        this.W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.width();
        
        // Two fixed layouts; the bounds computed after this block follow from whichever branch
        // runs.
        if (KUtils.is9Inch()) {
            BORDER_SIZE = 4;
            X = this.BORDER_SIZE;
            Y = this.BORDER_SIZE;
            ICON_Y = this.Y + 8;
            ICON_X = 26;
            TEXT_INSET_LEFT = 12;
            TEXT_INSET_RIGHT = 12;
            // 12 + 140 + 12 = 164 pixels for the text area.
            TEXT_WIDTH = TEXT_INSET_LEFT + 140 + TEXT_INSET_RIGHT; // Text
            // 26 + 30 + 26 = 82 pixels per button.
            BUTTON_WIDTH = ICON_X + 30 + ICON_X; // Width of each button = margin + icon + margin
            // 82 * 3 + 164 = 410 pixels.
            BUBBLE_WIDTH = BUTTON_WIDTH * 3 + TEXT_WIDTH;
            BUBBLE_HEIGHT = 46;
            // With Y = 4 and height 46 the second baseline is 42 and the first 26.
            TEXT2_BASELINE = this.Y + this.BUBBLE_HEIGHT - 8;
            TEXT1_BASELINE = TEXT2_BASELINE - 16;
        } else {
            BORDER_SIZE = 5;
            X = this.BORDER_SIZE;
            Y = this.BORDER_SIZE;
            ICON_Y = this.Y + 11;
            ICON_X = 34;
            TEXT_INSET_LEFT = 15;
            TEXT_INSET_RIGHT = 15;
            TEXT_WIDTH = TEXT_INSET_LEFT + 202 + TEXT_INSET_RIGHT; // Text
            // 34 + 48 + 34 = 116 pixels per button.
            BUTTON_WIDTH = ICON_X + 48 + ICON_X; // Width of each button = margin + icon + margin
            // 116 * 3 + 232 = 580 pixels.
            BUBBLE_WIDTH = BUTTON_WIDTH * 3 + TEXT_WIDTH; // Width of the three buttons and the text area, without the border
            BUBBLE_HEIGHT = 70; // Height of the bubble without the border
        
            // With Y = 5 and height 70 the second baseline is 58 and the first 37.
            TEXT2_BASELINE = this.Y + this.BUBBLE_HEIGHT - 17;
            TEXT1_BASELINE = TEXT2_BASELINE - 21; // Text 1 is drawn above text 2
        }
        
        // Adds the border on both sides: 46 + 8 = 54 and 410 + 8 = 418 on 9-inch, 70 + 10 = 80 and
        // 580 + 10 = 590 otherwise.
        BOUNDS_HEIGHT = this.BUBBLE_HEIGHT + this.BORDER_SIZE * 2;
        BOUNDS_WIDTH = this.BUBBLE_WIDTH + this.BORDER_SIZE * 2;
            

        // Button 1 starts at X; button 2 follows the text area, at 5 + 116 + 232 = 353, and button
        // 3 at 353 + 116 = 469 on the larger layout.
        this.button1Bounds = new QRect(this.X, Y, BUTTON_WIDTH, BUBBLE_HEIGHT);
        this.button2Bounds = new QRect(this.X + BUTTON_WIDTH + TEXT_WIDTH, Y, BUTTON_WIDTH, BUBBLE_HEIGHT);
        this.button3Bounds = new QRect(this.X + BUTTON_WIDTH + TEXT_WIDTH + BUTTON_WIDTH, Y, BUTTON_WIDTH, BUBBLE_HEIGHT);
        // Used only to elide the text lines to the text area's inner width.
        this.FONT_METRICS = new QFontMetrics(this.FONT);
    }

    @Override
    public void installDefaults(KComponent comp) {
        // Sizes the component to the full bubble including its border.
        comp.setBounds(0.0, 0.0, this.BOUNDS_WIDTH, this.BOUNDS_HEIGHT);
    }

    @Override
    public void paint(QPainter painter, KComponent comp) {
        // The component must be a KPhoneControl or the cast throws.
        final KPhoneControl buttons = (KPhoneControl)comp;
        final int selectedButton = buttons.getSelectedButton();
        
        QPixmap bgColor;
        
        // Draw left semicircular style element
        painter.setOpacity(0.9);
        // The left end takes button 0's colour code, so it matches the first button's background.
        if (buttons.getButtonColor(0) == 2) {
            bgColor = (buttons.isMousePressed() && selectedButton == 0) ? LEFT_SEMI_CIRCLE_SELECTED_RED : LEFT_SEMI_CIRCLE_RED;
        } else if (buttons.getButtonColor(0) == 4) {
            bgColor = (buttons.isMousePressed() && selectedButton == 0) ? LEFT_SEMI_CIRCLE_SELECTED_GREEN : LEFT_SEMI_CIRCLE_GREEN;
        } else {
            bgColor = (buttons.isMousePressed() && selectedButton == 0) ? LEFT_SEMI_CIRCLE_SELECTED : LEFT_SEMI_CIRCLE;
        }
        painter.drawPixmap(0, 0, bgColor);
        
        // Running left edge of the piece being drawn; it ends at the inner edge of the right end
        // piece.
        int x = 0;
        
        // Draw buttons
        for (int i = 0; i < 3; i++) {
            
            // Reset every pass because the icon step below raises opacity to 1.0.
            painter.setOpacity(0.9);
            
            // Button background (2 = red, 4 = green)
            if (buttons.getButtonColor(i) == 2) {
                bgColor = (buttons.isMousePressed() && selectedButton == i) ? MIDDLE_RECT_BG_SELECTED_RED : MIDDLE_RECT_BG_RED;
            } else if (buttons.getButtonColor(i) == 4) {
                bgColor = (buttons.isMousePressed() && selectedButton == i) ? MIDDLE_RECT_BG_SELECTED_GREEN : MIDDLE_RECT_BG_GREEN;
            } else {
                bgColor = (buttons.isMousePressed() && selectedButton == i) ? MIDDLE_RECT_BG_SELECTED : MIDDLE_RECT_BG;
            }
            
            if (i == 0) {
                // Left button starts after the left semicircle
                painter.drawPixmap(x + W_LEFT_SEMI_CIRCLE, 0, BUTTON_WIDTH - W_LEFT_SEMI_CIRCLE + BORDER_SIZE, BOUNDS_HEIGHT, bgColor);
                // Shifts x by the border so icon and later positions match the button rectangles,
                // which start at X = 5 rather than 0.
                x += X;
            } else if (i == 2) {
                // Right button leaves room for the right semicircle
                painter.drawPixmap(x, 0, BUTTON_WIDTH - W_RIGHT_SEMI_CIRCLE + BORDER_SIZE, BOUNDS_HEIGHT, bgColor);
            } else {
                // Only the middle button fills its full width; it spans 353 to 469 on the larger
                // layout.
                painter.drawPixmap(x, 0, BUTTON_WIDTH, BOUNDS_HEIGHT, bgColor);
            }
                        
            // Button icon
            painter.setOpacity(1.0);
            // Icons land at 5 + 34 = 39, 353 + 34 = 387 and 469 + 34 = 503 on the larger layout.
            painter.drawPixmap(x + ICON_X, ICON_Y, buttons.getButtonIcon(i));
            painter.setOpacity(0.9);
            
            // Draw the separator
            if (i > 0) {
                painter.setPen(SEPARATOR_BG1);
                painter.drawLine(x - 1, Y, x - 1, Y + BUBBLE_HEIGHT - 1);
                painter.setPen(SEPARATOR_BG2);
                painter.drawLine(x, Y, x, Y + BUBBLE_HEIGHT - 1);
            }
                        
            
            x += BUTTON_WIDTH;
            
            // The text area is painted right after the first button, so x jumps past it before
            // buttons 2 and 3.
            if (i == 0) {
                // Text separator
                painter.setPen(SEPARATOR_BG1);
                painter.drawLine(x - 1, Y, x - 1, Y + BUBBLE_HEIGHT - 1);
                painter.setPen(SEPARATOR_BG2);
                painter.drawLine(x, Y, x, Y + BUBBLE_HEIGHT - 1);

                // Text background
                painter.drawPixmap(x, 0, TEXT_WIDTH, BOUNDS_HEIGHT, MIDDLE_RECT_BG);

                // Draw text
                painter.setFont(FONT);
                painter.setPen(FOREGROUND);
                // Needs at least two entries; a null or empty line is skipped and leaves its row
                // blank.
                String[] textLines= buttons.getText();
                if (textLines[0] != null && !"".equals(textLines[0])) {
                    // Right-to-left components lose characters at the start instead of the end;
                    // the available width is 232 - 30 = 202 or 164 - 24 = 140 pixels.
                    String text = FONT_METRICS.elidedText(textLines[0], 
                        comp.isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, 
                        TEXT_WIDTH - TEXT_INSET_LEFT - TEXT_INSET_RIGHT);

                    painter.drawText(x + TEXT_INSET_LEFT, TEXT1_BASELINE, text);
                }
                if (textLines[1] != null && !"".equals(textLines[1])) {
                    String text = FONT_METRICS.elidedText(textLines[1], 
                        comp.isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, 
                        TEXT_WIDTH - TEXT_INSET_LEFT - TEXT_INSET_RIGHT);

                    painter.drawText(x + TEXT_INSET_LEFT, TEXT2_BASELINE, text);
                }

                // Moves x to 121 + 232 = 353, the left edge of button 2. After the loop the right
                // end piece is drawn at BOUNDS_WIDTH - W_RIGHT, exactly where the third button
                // background stops, still at 0.9 opacity.
                x += TEXT_WIDTH;
            }
        }

        // Draw right semicircular style element
        painter.drawPixmap(BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE, 0, 
                (buttons.isMousePressed() && selectedButton == 2) ? RIGHT_SEMI_CIRCLE_SELECTED : RIGHT_SEMI_CIRCLE);
    }

    /**
     * Returns a new array each call but the same QRect objects held in the fields, in the order
     * paint uses as button indices 0 to 2.
     */
    public QRect[] getButtonsBounds() {
        return new QRect[]{button1Bounds, button2Bounds, button3Bounds};        
    }
}
