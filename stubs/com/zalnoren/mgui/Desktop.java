// Stand-in for com.zalnoren.mgui.Desktop (maker's mgui GUI toolkit): the window that fills the screen.
package com.zalnoren.mgui;

public interface Desktop {
}
