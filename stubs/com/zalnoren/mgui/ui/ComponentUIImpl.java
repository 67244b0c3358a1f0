// Stand-in for com.zalnoren.mgui.ui.ComponentUIImpl (maker's mgui GUI toolkit): base of the component looks.
// Plain: there is no display, so it paints nothing.
package com.zalnoren.mgui.ui;

public class ComponentUIImpl implements ComponentUI {
}
