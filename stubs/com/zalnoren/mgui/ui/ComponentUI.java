// Stand-in for com.zalnoren.mgui.ui.ComponentUI (maker's mgui GUI toolkit): the look of a component.
package com.zalnoren.mgui.ui;

public interface ComponentUI {
}
