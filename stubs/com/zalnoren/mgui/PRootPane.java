// Stand-in for com.zalnoren.mgui.PRootPane (maker's mgui GUI toolkit): the root pane of a window,
// holding the layered pane the overlays go to.
package com.zalnoren.mgui;

public class PRootPane extends PComponent {

    private final PComponent layeredPane = new PComponent();

    public PComponent getLayeredPane() {
        return layeredPane;
    }
}
