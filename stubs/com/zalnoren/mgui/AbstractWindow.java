// Stand-in for com.zalnoren.mgui.AbstractWindow (maker's mgui GUI toolkit): base of the windows.
package com.zalnoren.mgui;

public class AbstractWindow extends PComponent implements Desktop {

    private final PRootPane rootPane = new PRootPane();

    public PRootPane getRootPane() {
        return rootPane;
    }
}
