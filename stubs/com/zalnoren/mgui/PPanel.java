// Stand-in for com.zalnoren.mgui.PPanel (maker's mgui GUI toolkit): a plain container component.
package com.zalnoren.mgui;

public class PPanel extends PComponent {
}
