// Stand-in for com.zalnoren.mgui.event.ActionListener (maker's mgui GUI toolkit): receives action events.
package com.zalnoren.mgui.event;

public interface ActionListener {

    void actionPerformed(ActionEvent e);
}
