/*
 * Places components on a fixed grid of rows by columns, spacing the cells by
 * KControlScreenImpl.singleFrameSize plus the horizontal and vertical gaps. add fills a slot, and
 * layout then positions every filled slot. For example, with a frame width of 100 and an hgap of
 * 10, column 2 starts at x = 220.
 */
package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.trolltech.qt.core.QPoint;

public  class KControlScreenLayout {
	protected int rows;
	protected int cols;
	protected int hgap;
	protected int vgap;
	protected KComponent[][] components;


	public KControlScreenLayout(int rows, int columns, int hgap, int vgap) {
		this.rows = rows;
		this.cols = columns;
		this.hgap = hgap;
		this.vgap = vgap;
		components = new KComponent[rows][columns];
	}

	public void add(KComponent comp, int row, int column) {
		// Overwrites any component already in that slot, and indices outside the grid throw
		// ArrayIndexOutOfBoundsException.
		components[row][column] = comp;
	}


	public void layout(KComponent container) {
		double x = 0;
		double y = 0;

		KComponent comp = null;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {

				comp = components[i][j];

				if (comp != null) {
					comp.setPosition(x, y);
				}
				// x advances even for empty cells, so the cells after an empty one keep their grid
				// positions.
				x += KControlScreenImpl.singleFrameSize.width() + hgap;

			}

			x = 0;

			y += KControlScreenImpl.singleFrameSize.height() + vgap;
		}
	}
	
	public Object getConstraints(KComponent comp) {
        for(int i = 0; i < rows; i++) {
	        for(int j = 0; j < cols; j++) {
	            // Uses an identity comparison and returns the first match in row-major order, or
	            // null when the component is absent.
	            if (components[i][j] == comp) {
	                // The point holds (row, column), with the row in x.
	                return new QPoint(i, j);
	            }
	        }
	    }
	    return null;
    }
	

}
