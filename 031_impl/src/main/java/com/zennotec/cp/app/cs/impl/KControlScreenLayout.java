package com.zennotec.cp.app.cs.impl;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.layout.TabGridLayout;

/**
 * Grid layout in which every cell takes the fixed single-frame size, whatever the size of the
 * component in it.
 */
public  class KControlScreenLayout extends TabGridLayout {
	protected Insets tempInsets = Insets.getInsets(0,0,0,0);


	public KControlScreenLayout(int rows, int columns, int hgap, int vgap) {
		super(rows, columns, hgap, vgap);
	}


	public void layout(PComponent container) {
	    if (!isValid) {
	        estimateSizes(container, false);
	    }
		int compCount = container.getComponentCount();

		if (compCount == 0)
			return;

		// flag 12: auto repaint
		boolean stAREP = container.getFlag(12);
		// Auto repaint stays on while bounds change, and the earlier flag value is put back
		// afterwards.
		container.setFlag(12, true);

		Insets insets = container.getInsets(tempInsets);
		// If the container returned a new Insets object, it is kept for the next call and the old
		// one is recycled.
		if (insets != tempInsets) {
			Insets old = tempInsets;
			tempInsets = insets;
			Insets.recycle(old);
		}

		int x = insets.left;
		int y = insets.top;

		int tmp = 0;
		PComponent comp = null;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {

				comp = components[i][j];

				if (comp != null) {
					Dimension d = comp.getSize();
					tmp = d.width;					
					comp.setBounds(x, y, tmp, d.height);
					Recycler.recycle(d);
				}
				// The column step is advanced even for empty cells, so a component always lands at
				// its own grid position.
				x += KControlScreenImpl.singleFrameSize.width + hgap;

			}

			x = insets.left;

			y += KControlScreenImpl.singleFrameSize.height + vgap;
		}

		container.setFlag(12, stAREP);
		// When auto repaint was off before, the container is repainted here once.
		if (!stAREP && container.isShowing())
			container.repaint();

	}
	
	public Object getConstraints(PComponent comp) {
        for(int i = 0; i < rows; i++) {
	        for(int j = 0; j < cols; j++) {
	            if (components[i][j] == comp) {
	                // The Point holds (row, column), with the row in x.
	                return Point.getPoint(i, j);
	            }
	        }
	    }
	    return null;
    }
	

}
