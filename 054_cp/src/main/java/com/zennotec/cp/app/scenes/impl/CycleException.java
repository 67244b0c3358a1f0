package com.zennotec.cp.app.scenes.impl;

import java.util.Vector;

/**
 * Reports either a cycle or too deep a nesting in sequences, carrying the path of elements
 * involved.
 */
public class CycleException extends Exception {
	public static int CYCLE = 0;
	public static int TOO_MANY_LEVELS = 1;
	private int type;
	private Vector path;
	
	/**
	 * Constructor.
	 * @param type indicate the type of exception (see the static fields above) 
	 * @param path the path 
	 */
	CycleException(int type, Vector path, String note) {
		super(note);
		this.type = type;		
		this.path = path;
	}
	
	public Vector getPath() {
		return path;
	}

	public int getType() {
		return type;
	}
	
    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String str = "";
		if (type == CycleException.CYCLE) {
			str = "Cycle exception with path: ";
		} else {
			str = "Too many embedded levels in sequnce!";
		}
		if (path != null) {
			for (int i = 0; i < path.size(); i++)
				str = str + path.elementAt(i) + "; ";
		}
		
		return str;
	}
}
