/*
 * Paints a border of uniform thickness with a separate color per side, where a null color leaves
 * that side out of both painting and the insets. The horizontal bands span the full width, and the
 * vertical bands are shortened to fit between whichever top and bottom bands are drawn.
 */
package com.zennotec.cp.app.gui;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

public class ThickColorBorder extends AbstractBorder {

	public Color top;
	public Color left;
	public Color bottom;
	public Color right;
	
	private int thick;
	
	public ThickColorBorder(Color top, Color left, Color bottom, Color right, int thick) {
		super();
		setColors(top, left, bottom, right);
		setThick(thick);
	}

	public void setColors(Color top, Color left, Color bottom, Color right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	
	public void setThick(int thick) {
		this.thick = thick;
	}
	
	public boolean isOpaque() {
		return true;
	}
	
	public void paint(PComponent comp, Graphics gr, int x, int y, int width, int height) {
		int lastx = x + width;
		// lasty is the first row of the bottom band: for y=0, height=20, thick=3 it is 17, and
		// rows 17 to 19 are drawn.
		int lasty = y + height - thick;

		if(top != null) {
			gr.setColor(top);
			for(int i = 0; i < thick; i++) {
				gr.drawLine(x, y+i, lastx, y+i);
			}
		}
		if(bottom != null) {
			gr.setColor(bottom);
			for(int i = 0; i < thick; i++) {
				gr.drawLine(x, lasty+i, lastx, lasty+i);
			}
		}
		if(left != null) {
			gr.setColor(left);
			for(int i = 0; i < thick; i++) {
				// With y=0, height=20, thick=3 and both top and bottom present, the left band
				// spans rows 3 to 16; without them it reaches row 0 or row 19.
				gr.drawLine(x+i, top != null ? y+thick : y, x+i, bottom != null ? lasty-1 : lasty+thick-1);
			}
		}
		if(right != null) {
			gr.setColor(right);
			for(int i = 0; i < thick; i++) {
				// The right band fills the last thick columns, e.g. columns 97 to 99 for x=0,
				// width=100, thick=3.
				gr.drawLine(lastx+i-thick, top != null ? y+thick : y, lastx+i-thick, bottom != null ? lasty-1 : lasty+thick-1);
			}
		}
	}
	
	public Insets getBorderInsets(PComponent comp) {
		return Insets.getInsets(top == null ? 0 : thick, left == null ? 0 : thick, bottom == null ? 0 : thick, right == null ? 0 : thick);
	}
	
	public Insets getBorderInsets(PComponent comp, Insets insets) {
		// A caller's Insets is filled in place and returned; only a null one is replaced.
		if(insets == null) {
			insets = Insets.getInsets(top == null ? 0 : thick, left == null ? 0 : thick, bottom == null ? 0 : thick, right == null ? 0 : thick);
		} else {
			insets.top = top == null ? 0 : thick;
			insets.left = left == null ? 0 : thick;
			insets.bottom = bottom == null ? 0 : thick;
			insets.right = right == null ? 0 : thick;
		}
		
		return insets;
	}
}
