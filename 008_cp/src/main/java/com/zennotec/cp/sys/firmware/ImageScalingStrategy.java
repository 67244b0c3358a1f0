package com.zennotec.cp.sys.firmware;

public interface ImageScalingStrategy {
    
    /** return an array with the scaled size {w,h} */   
    int[] getScaledSize(int w, int h, int newWidth, int newHeight);
}
