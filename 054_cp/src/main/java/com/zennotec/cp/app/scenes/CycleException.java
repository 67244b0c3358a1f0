package com.zennotec.cp.app.scenes;

import java.util.List;

/**
 * Exception that shows some cyclic relation between scenes, or too many
 * embedded levels.
 */
public class CycleException extends Exception {

	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = -8543500486260030849L;

	/**
	 * Type - cycle in scene's commands
	 */
	public static int CYCLE = 0;
	
	/**
	 * Type - too many embedded levels
	 */
	public static int TOO_MANY_LEVELS = 1;

	private int type;
	private List path;

	
	/**
	 * Constructor with following parameters:
	 * <ul>
	 * <li>type - one of the valid types, see 
	 * 		{@link CycleException#CYCLE} and 
	 * 		{@link CycleException#TOO_MANY_LEVELS}
	 * </li>
	 * <li>path - list with sequence's ids</li>
	 * <li>note - text note</li>
	 * </ul>
	 * 
	 * @param type type of cyclic exception (
	 * 		{@link CycleException#CYCLE} or 
	 * 		{@link CycleException#TOO_MANY_LEVELS})
	 * @param path list with sequence's ids
	 * @param note exception message
	 */
	public CycleException(int type, List path, String note) {
		super(note);
		this.type = type;
		this.path = path;
	}
	
	
	/**
	 * @return list with ids of scenes
	 */
	public List getPath() {
		return path;
	}
	
	/**
	 * @return type of cyclic exception - one of 
	 * 		{@link CycleException#CYCLE} or 
	 * 		{@link CycleException#TOO_MANY_LEVELS}
	 */
	public int getType() {
		return type;
	}
	
	
	/**
	 * returns all data regarding exception:
	 * <ul>
	 * <li>type - either cyclic or too many embedded levels</li>
	 * <li>sequences path</li>
	 * </ul>
	 */
	public String toString() {
		String str = "";
		// The constants are non-final statics, so this compares against their current values; any
		// type other than CYCLE is reported as too many levels.
		if (type == CYCLE) {
			str = "Cycle exception with path: ";
		} else {
			str = "Too many embedded levels in sequence!";
		}
		
		// A null path is allowed and just leaves the id list out of the text.
		if (path != null) {
			for (int i=0; i < path.size(); i++) {
				// Each id is followed by "; ", so a path of ids 3 and 7 gives "Cycle exception
				// with path: 3; 7; ".
				str += path.get(i) + "; ";
			}
		}
		return str;
	}
	
}
