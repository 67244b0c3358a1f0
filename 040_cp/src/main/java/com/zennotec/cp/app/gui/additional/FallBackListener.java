/*
 * Declares a single callback that receives a boolean enable flag.
 */
package com.zennotec.cp.app.gui.additional;

public interface FallBackListener {
    
    public void fallback(boolean enable);
}
