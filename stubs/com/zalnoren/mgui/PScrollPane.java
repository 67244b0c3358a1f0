// Stand-in for com.zalnoren.mgui.PScrollPane (maker's mgui GUI toolkit): a scrolling container. Plain.
package com.zalnoren.mgui;

public class PScrollPane extends PComponent {
}
