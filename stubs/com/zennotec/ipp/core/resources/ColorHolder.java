// Stand-in for the project editor's (host program) ColorHolder: the colours of its views.
package com.zennotec.ipp.core.resources;

import org.eclipse.swt.graphics.Color;

public class ColorHolder {
	public static Color libraryBackgroundColor = new Color(240, 240, 240);
	public static Color helpBackgroundColor = new Color(230, 230, 230);
	public static Color helpViewsBackgroundColor = new Color(255, 255, 255);
	public static Color pushButtonColor = new Color(220, 220, 220);
	public static Color groupBackgroundColor = new Color(200, 200, 200);
	public static Color headerProjectDialogColor = new Color(0, 70, 140);
	public static Color textColor = new Color(0, 0, 0);
}
