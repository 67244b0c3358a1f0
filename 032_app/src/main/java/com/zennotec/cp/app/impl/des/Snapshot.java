package com.zennotec.cp.app.impl.des;

import java.io.File;

/**
 * internal class used to maintain a chained list of snapshot objects.
 */
public class Snapshot {

	// the file path of the snapshot, whether it was taken manually,
	// and the time it was taken.
	final String path;
	final boolean isManual;
	final long time;

	// chained list
	Snapshot next;

	Snapshot(String link, long timestamp, boolean manual) {
		this.path = link;
		this.time = timestamp;
		// Instances form a singly linked list through next; the path is fixed at construction.
		isManual = manual;
	}

	void delete() {
		try {
			File f = new File(path);
			// The delete result is ignored, so a missing file fails silently; only exceptions are
			// logged.
			f.delete();
		} catch (Exception ex) {
			Logger.error("Failed deleting file " + path, ex);
		}
	}

}
