// Stand-in for the project editor's (host program) FontsHolder: the fonts of its views (made on the
// display, so first used where one is open).
package com.zennotec.ipp.core.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class FontsHolder {
	public static Font BASIC_CONTROLS_FONT = new Font(Display.getDefault(), "Arial", 9, SWT.NORMAL);
	public static Font BASIC_GROUP_FONT = new Font(Display.getDefault(), "Arial", 9, SWT.BOLD);
	public static Font ARIAL_11_BOLD = new Font(Display.getDefault(), "Arial", 11, SWT.BOLD);
	public static Font ARIAL_12_BOLD = new Font(Display.getDefault(), "Arial", 12, SWT.BOLD);
}
