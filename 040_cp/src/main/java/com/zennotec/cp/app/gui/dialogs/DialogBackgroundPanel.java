package com.zennotec.cp.app.gui.dialogs;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/**
 * Background panel for all dialogs.
 */
public class DialogBackgroundPanel extends PComponent {
    private Color functionLine;
    private int functionLineWidth;
    private int functionLineHeight;

    private String title;
    private String date;

    private Font titleFont;
    private Color titleColor;
    private Color titleLineColor;
    private int titleX;
    private int titleY;
    private int titleWidth;
    private int titleTextRight;
    private int insetsDateLeft;

    private Image icon;
    private int iconX;
    private int iconY;

    /**
     * Constructs a new instance of the class.
     */
    protected DialogBackgroundPanel() {
        setOpaque(true);
    }

    public void paint(Graphics g) {
        try {
            super.paint(g);
        } catch (RuntimeException e) {
            LoggerEx.errorDialog("cannot paint dialog panel " + this, e);
        } // end of try-catch
    }
        
    protected void paintComponent(Graphics g) {
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, _bounds.width, _bounds.height);
        } // end of if ()
        
        if(functionLine != null) {
            g.setColor(functionLine);
            g.fillRect(0, 0, functionLineWidth, functionLineHeight);
        } // end of if ()

        boolean isRightToLeft = isRightToLeft();
        // In right-to-left mode X positions are mirrored from the right edge of the panel.
        int lineX1 = isRightToLeft ? _bounds.width - titleX : titleX; 
        int lineX2 = titleX + titleWidth;
        lineX2 = isRightToLeft ? _bounds.width - lineX2 : lineX2;

        // Title and date are drawn only when both the font and the colour are set; otherwise the
        // line spans the full title width.
        if(titleFont != null && titleColor != null) {
            g.setFont(titleFont);
            g.setColor(titleColor);            
            if(title != null && title.length() > 0) {
                int titleTextWidth = titleFont.getStringWidth(title);
                if(isRightToLeft) {
                    // Right to left: the title ends titleX from the right edge, and the line
                    // starts to the left of it after the gap.
                    lineX1 = lineX1 - titleTextWidth;
                    g.drawString(title, lineX1, titleY);
                    lineX1 -= titleTextRight;
                } else {
                    g.drawString(title, titleX, titleY);
                    // Left to right: the line starts after the title text plus the gap.
                    lineX1 = titleX + titleTextWidth + titleTextRight;
                } // end of if ()
            } // end of if ()
                                
            if(date != null && date.length() > 0) {
                if(isRightToLeft) {
                    // Right to left: the date sits at the left end and the line starts after it
                    // plus the inset.
                    g.drawString(date, lineX2, titleY);
                    lineX2 += titleFont.getStringWidth(date);
                    lineX2 += insetsDateLeft;
                } else {
                    // Left to right: the date is right-aligned at the end of the title width and
                    // the line stops before it.
                    lineX2 -= titleFont.getStringWidth(date);
                    g.drawString(date, lineX2, titleY);

                    lineX2 -= insetsDateLeft;
                } // end of if ()
            } // end of if ()
        } // end of if ()
        
        if(titleLineColor != null) {
            g.setColor(titleLineColor);
            if(isRightToLeft) {
                // Shortens the line by one pixel at its end.
                lineX1--;
                g.drawLine(lineX2, titleY, lineX1, titleY);
            } else {
                lineX2--;
                g.drawLine(lineX1, titleY, lineX2, titleY);
            } // end of if ()
        } // end of if ()
        
        if(icon != null) {
            if(isRightToLeft) {
                // The icon is mirrored with its own width taken into account, so its margin from
                // the right edge is iconX.
                g.drawImage(icon, _bounds.width - iconX - icon.getWidth(), iconY);
            } else {
                g.drawImage(icon, iconX, iconY);
            } // end of if ()
        } // end of if ()
    }
    
    /**
     * Sets function line. Some dialogs don't have any function line.
     * @param functionLine function line color
     * @param width function line width
     * @param height function line height
     */
    public void setFunctionLine(Color functionLine, int width, int height) {
        this.functionLine = functionLine;
        functionLineWidth = width;
        functionLineHeight = height;
    }
    
    /**
     * Sets title text.
     * @param titleFont title font
     * @param titleColor title color
     * @param titleLineColor title line color
     * @param titleX title X position
     * @param titleY title Y position
     * @param titleWidth title width
     * @param titleTextRight gap between the title text and the title line
     */
    public void setTitle(Font titleFont, Color titleColor, Color titleLineColor, int titleX, int titleY, int titleWidth, int titleTextRight) {
        setTitle(titleFont, titleColor, titleLineColor, titleX, titleY, titleWidth, titleTextRight, 0);
    }
    
    /**
     * Sets title text.
     * @param titleFont title font
     * @param titleColor title color
     * @param titleLineColor title line color
     * @param titleX title X position
     * @param titleY title Y position
     * @param titleWidth title width
     * @param titleTextRight gap between the title text and the title line
     * @param insetsDateLeft date left insets in pixels
     */
    public void setTitle(Font titleFont, Color titleColor, Color titleLineColor, int titleX, int titleY, int titleWidth, int titleTextRight, int insetsDateLeft) {
        this.titleFont = titleFont;
        this.titleColor = titleColor;
        this.titleLineColor = titleLineColor;
        this.titleX = titleX;
        this.titleY = titleY;
        this.titleWidth = titleWidth;
        this.titleTextRight = titleTextRight;
        this.insetsDateLeft = insetsDateLeft;
    }
    
    /**
     * Sets title text.
     * @param title title text
     */
    public void setTitle(String title) {
        // Stored in upper case; null and empty are kept as they are and draw no title text.
        this.title = (title != null && title.length() > 0) ? title.toUpperCase() : title;
    }
    /**
     * Sets date.
     */
    public void setDate (String date) {
        this.date = date;
    }
    /**
     * Sets icon.
     * @param icon dialog icon
     * @param iconX icon X position
     * @param iconY icon Y position
     */
    public void setIcon(Image icon, int iconX, int iconY) {
        this.icon = icon;
        this.iconX = iconX;
        this.iconY = iconY;
    }
    
    public String toString() {
        return super.toString() +
        ", title: " + title +
        ", date:" + date + 
        ", disposed: " + disposed + 
        ", bounds: " + _bounds;
    }
}
