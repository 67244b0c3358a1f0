/*
 * Holds one snapshot file path with its timestamp and a manual flag, and the next field chains
 * snapshots into a singly linked list.
 */
package com.zennotec.cp.sys.impl.des;

import java.io.File;

public class Snapshot { 
	final String path;
	final boolean isManual;
	final long    time;
	
	Snapshot next;
	
	Snapshot(String link, long timestamp, boolean manual) {
		this.path = link;
		this.time = timestamp;
		this.isManual = manual;
	}
	
	/**
	 * File.delete reports failure by returning false, so only thrown exceptions are logged.
	 */
	void delete() {
		try {
			File f = new File(path);
			f.delete();
		} catch (Exception ex) {
			Logger.error("Failed deleting file " + path, ex);
		}
	}
}
