/*
 * Holds a camera resolution as width and height, parsed from and printed as "WxH" text, with
 * equality on both dimensions and ordering on width alone.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

//TODO should consider setting the properties not just when the object is constructed and make
//them final. TBD
public class Resolution implements Comparable {
    private int width = 320;
    private int height = 240;
    
    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }
    
    /**
     * 640x480 gives 1.333; a zero height yields Infinity or NaN rather than an exception.
     */
    public double getAspectRatio() {
        return (double)width/(double)height;
    }
    
    @Override
    public String toString() {
        return width+"x"+height;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Resolution) {
            // Compares the "WxH" strings, so both width and height must match.
            return this.toString().equals(((Resolution)obj).toString());
        }
        return false;
    }
    
    public int compareTo(Object obj) {
        if(obj instanceof Resolution) {
            // Orders by width only, so 640x480 and 640x360 compare as 0; a non-Resolution also
            // gives 0.
            return this.width-((Resolution)obj).getWidth();
        }
        return 0;
    }
    
    /**
     * "1280x720" splits at the first x into 1280 and 720; text without x throws Exception, and
     * non-numeric parts, including spaces, throw NumberFormatException.
     */
    public static Resolution createResolution(String resolutionStr) throws Exception {
        int i = resolutionStr.indexOf("x");
        if(i == -1) {
            throw new Exception("Invalid resolution: " + resolutionStr);
        }
        int width = Integer.parseInt(resolutionStr.substring(0, i));
        int height = Integer.parseInt(resolutionStr.substring(i+1, resolutionStr.length()));
        return new Resolution(width, height);
    }
}
