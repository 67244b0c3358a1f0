/*
 * Paints a step chart that compares two series, stored in one array as its first half (current)
 * and second half (history), one bar per index pair. Values are scaled so the largest maps near
 * the top and the smallest near the bottom, and -1 marks a slot that is left undrawn. Between the
 * two step lines each bar is filled green or red, depending on which line lies lower on screen.
 * setValues replaces the array under valuesLock and requests a repaint; paintComponent copies it
 * under the same lock before drawing.
 */
package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

public class KGraphView extends PComponent {
    
    private static final int  thicknessCurrent = 1;
    private static final int  thicknessHistory = 1;
    /**
     * Pixel margin kept at the top and bottom when values are scaled to the view height.
     */
    private static final int  border           = 10;
    /**
     * Both fractions are 0.0, so the padding steps in paintComponent leave min and max unchanged.
     */
    private static final double  spaceTop      = 0.0;
    private static final double  spaceBottom   = 0.0;
    
    Color red       = new Color(210, 20,  20);
    Color lightRed  = new Color(210, 100, 100);
    Color darkRed   = new Color(150, 20,  20);
    Color green     = new Color(2,   184, 2);
    Color lightGreen= new Color(132, 205, 132);
    Color darkGreen = new Color(24,  116, 24);
    Color lightGray = new Color(183, 191, 201);
    Color gray      = new Color(146, 157, 173);
    Color darkGray  = new Color(52,  59,  70);
    
    private int    x              = -1;
    private int    y              = -1;
    private int    width          = -1;
    private int    height         = -1;
    /**
     * Even-length array: index i in the first half is the current value for bar i, and i +
     * length/2 is its history value; -1 means no value.
     */
    private double[] currentValues = {-1, -1};
    private Object valuesLock;
    
    public KGraphView(int startX, int startY, int width, int height, double [] valuesConsumption) {
        super();
        x               = startX;
        y               = startY;
        this.width      = width;
        this.height     = height;
        valuesLock       = new Object();
        // The initial array is cloned, so later changes to the caller's array are not seen;
        // setValues, by contrast, keeps the array it is given.
        currentValues    = (double [])valuesConsumption.clone();
        setWidth(width);
        setHeight(height);
        setBounds(x, y, width, height);
    }
    
    public boolean isFocusBorderPainted(){
        return false;
    }
    
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
    
    public void dispose() {
        try {
            super.dispose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public String toString() {
        return super.toString();
    }
    
    public int getWidth() {
        // Once the component is disposed, asking for its width throws instead of returning a
        // value.
        if(super.disposed) {
            throw new RuntimeException("Already disposed: " + toString() + ", in parent: " + super.parent);
        }
        return super.getWidth();
    }
    
    
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Both tile images are loaded from the classpath on every paint; if either is null, its
        // bars are drawn with the plain fill colour only.
        Image greenImg = Env.getShared().createImage(getClass().getResourceAsStream("/green.jpg"));
        Image redImg  = Env.getShared().createImage(getClass().getResourceAsStream("/red.jpg"));
        
        
          Image img  = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app");
          g.drawImage(img, 0, 0,width, height);
        

        
        
        
        double[]  values;
        double    min;
        double    max;
        synchronized(valuesLock) {
            // An empty or odd-length array cannot be split into current and history halves, so a
            // single bar with both values -1 is used instead, and no fill or line is drawn for it.
            if (currentValues.length > 0 && (currentValues.length) % 2 == 0) {
                values = (double[])currentValues.clone();
            } else {
                values = new double[2];
                values[0] = -1;
                values[1] = -1;
            }
            min    = Integer.MAX_VALUE;
            max    = 0;
        }
        
        
        for(int i = 0;i < values.length;i++) {
            // The minimum skips -1 markers. The maximum starts at 0, so every -1 is ignored there
            // too; if all entries are -1, nothing is scaled below.
            if (values[i] < min && values[i] != -1) {
                min = values[i];
            }
            if (values[i] > max) {
                max = values[i];
            }
        }
        
        
        min = min - Math.floor(min*spaceBottom) ;
        max = max + Math.ceil(min*spaceTop);
        
        
        
        for(int i = 0;i < values.length; i++) {
            if (values[i] != -1) {
                // Inverts and scales each value into pixels: y = floor(|v - max| / (max - min) *
                // (height - 1 - 2*border)) + border. With height 100 and values {4, 8, 6, 2}, min
                // is 2 and max is 8, so 8 maps to 10, 6 to 36, 4 to 62 and 2 to 89.
                values[i] = java.lang.Math.abs(values[i]-max);
                double temp = ((values[i] / (max-min)) * (height-1-(2*border)));
                values[i] = (int)Math.floor(temp);
                values[i] = values[i] + border;
            }
        }
        
        // Integer division; any remainder goes to the last bar, whose right edge is forced to
        // width-1. With width 203 and 4 bars, barWidth is 50 and the last bar spans 150 to 202.
        int barWidth = width / (values.length / 2);
        // Each bar contributes two points (its left and right corners at the same y), and two
        // extra points close the outline at the bottom-left and bottom-right. For n values this
        // gives n/2 bars and n+2 points, with x at indices 2i and 2i+1 and y at indices 2i+1 and
        // 2i+2.
        int [] pointsX          = new int[values.length+2];
        int [] pointsYHistory   = new int[values.length+2];
        pointsX[0]              = 0;
        pointsX[1]              = 0;
        pointsX[pointsX.length-2] = width-1;
        pointsX[pointsX.length-1] = width-1;
        pointsYHistory[0]       = height-1;
        pointsYHistory[pointsYHistory.length-1]= height-1;
        for(int i = 0; i < values.length/2; i++) {
            pointsYHistory[2*i+1]    = (int)values[i+values.length/2];
            pointsYHistory[2*i+2]    = (int)values[i+values.length/2];
            pointsX[2*i]             = i*barWidth;
            pointsX[2*i+1]           = i*barWidth;
        }
        
        
        int [] pointsYCurrent   = new int[values.length+2];
        pointsYCurrent[0]       = height-1;
        pointsYCurrent[pointsYCurrent.length-1]= height-1;
        for (int i = 0; i < values.length/2; i++) {
            pointsYCurrent[2*i+1]    = (int)values[i];
            pointsYCurrent[2*i+2]    = (int)values[i];
        }
        
        
        for (int i = 1; i < pointsX.length-1; i=i+2) {
            // A larger y means lower on screen, so green is used when the current value is below
            // the history value, and the gap between the two lines is filled. Otherwise red is
            // used, which also covers equal values, drawn with zero height.
            if (pointsYCurrent[i+1] > pointsYHistory[i+1]) {
                g.setColor(green);
                if( pointsYHistory[i+1] != -1 && pointsYCurrent[i+1] != -1) {
                    g.fillRect(pointsX[i], pointsYHistory[i+1], pointsX[i+1]-pointsX[i],
                            pointsYCurrent[i+1]-pointsYHistory[i+1]);
                    if( greenImg != null ) {
                        g.drawImage(greenImg, pointsX[i], pointsYHistory[i+1], pointsX[i+1]-pointsX[i],
                                pointsYCurrent[i+1]-pointsYHistory[i+1]);
                    }
                }
            } else {
                g.setColor(red);
                if( pointsYHistory[i+1] != -1 && pointsYCurrent[i+1] != -1) {
                    g.fillRect(pointsX[i], pointsYCurrent[i+1], pointsX[i+1]-pointsX[i],
                            pointsYHistory[i+1]-pointsYCurrent[i+1]);
                    if( redImg != null ) {
                        g.drawImage(redImg, pointsX[i], pointsYCurrent[i+1], pointsX[i+1]-pointsX[i],
                                pointsYHistory[i+1]-pointsYCurrent[i+1]);
                    }
                }
            }
        }
        
        // Second pass: a darker vertical edge is drawn at each bar's left x, between its history
        // and current y.
        for (int i = 1; i < pointsX.length-1; i=i+2) {
            if (pointsYCurrent[i+1] > pointsYHistory[i+1]) {
                g.setColor(darkGreen);
                if( pointsYCurrent[i] != -1 && pointsYHistory[i] != -1) {
                    g.drawLine(pointsX[i], pointsYHistory[i], pointsX[i], pointsYCurrent[i]);
                }
            } else {
                g.setColor(darkRed);
                if( pointsYCurrent[i] != -1 && pointsYHistory[i] != -1) {
                    g.drawLine(pointsX[i], pointsYCurrent[i], pointsX[i], pointsYHistory[i]);
                }
            }
        }
        
        pointsYCurrent[0] = pointsYCurrent[1];
        pointsYHistory[0] = pointsYHistory[1];
        // History is drawn first, so the current line (white) ends up on top where the two
        // overlap.
        drawThickLine(g, pointsX, pointsYHistory, thicknessHistory, Color.gray);
        drawThickLine(g, pointsX, pointsYCurrent, thicknessCurrent, Color.white);
    }
    
    /**
     * Draws lines with the given thickness.
     * @param g             the graphics to draw on
     * @param pointsX       x-values of the points to be connected
     * @param pointsY       y-values of the points to be connected
     * @param thicknesLine  one half of the thickness of the line
     *                      (from the drawn one)
     * @param co            the color that will be used to draw the lines
     *
     */
    private void drawThickLine(Graphics g, int[] pointsX, int[] pointsY, int thicknesLine, Color co) {
        
        // Each segment is a filled rectangle 2*thicknesLine+1 pixels across, centred on the path.
        // With thicknesLine 1 it is 3 pixels tall for horizontals and 3 wide for verticals.
        // Indices 1 to pointsX.length-2 are read; the closing points are not.
        g.setColor(co);
        
        //left handed line at point 0 (horizontal)
        if( pointsY[1] != -1 && pointsY[2] != -1) {
            g.fillRect(pointsX[1], pointsY[1] - thicknesLine, pointsX[2] - pointsX[1] + 1, 2*thicknesLine +1);
        }
        
        //horizontal lines
        for (int i=1; i< pointsX.length-2-2; i=i+2) {
            if (pointsY[i] != -1) {
                // Every horizontal segment uses the first bar's width (pointsX[2]-pointsX[1]), and
                // the last bar is handled separately below.
                g.fillRect(pointsX[i], pointsY[i] - thicknesLine, pointsX[2] - pointsX[1], 2*thicknesLine +1);
            }
        }
        
        //vertical lines
        for (int i=2; i< pointsX.length-2-1; i=i+2) {
            // An even index i joins the right end of one bar (y at i) to the start of the next (y
            // at i+1). The rectangle spans from the smaller y to the larger one, widened by the
            // line thickness at both ends.
            if( pointsY[i+1] > pointsY[i]) {
                if( pointsY[i] != -1 && pointsY[i+1] != -1) {
                    g.fillRect(pointsX[i] - thicknesLine, pointsY[i] - thicknesLine, 2*thicknesLine +1,
                            pointsY[i+1] - pointsY[i]+2*thicknesLine +1);
                }
            } else {
                if( pointsY[i] != -1 && pointsY[i+1] != -1) {
                    g.fillRect(pointsX[i] - thicknesLine, pointsY[i+1] - thicknesLine, 2*thicknesLine +1,
                            pointsY[i] - pointsY[i+1]+2*thicknesLine +1);
                }
            }
        }
        
        //right handed line (at the end)
        if( pointsY[pointsX.length-2] != -1) {
            // The last segment starts at the last bar's left x and runs to pointsX[length-2],
            // which is width-1, so any leftover pixels from integer division are covered.
            g.fillRect(pointsX[pointsX.length-3] - thicknesLine,
                    pointsY[pointsX.length-2] - thicknesLine, pointsX[pointsX.length-2]-pointsX[pointsX.length-3] + thicknesLine, 2*thicknesLine +1);
        }
        
    }
    
    
    public void setValues(double[] values) {
        synchronized(valuesLock) {
            // The given array is stored directly, not copied. paintComponent clones it under this
            // same lock, so a paint sees either the old array or the new one, never a mix; a null
            // array would make the next paint throw when it reads the length.
            currentValues = values;
        }
        this.repaint();
    }
    
    
    
    
}
