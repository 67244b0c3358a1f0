package com.zennotec.cp.app.filebrowser2.data;

/**
 * Supplies a name string on demand through getName.
 */
public interface LocalizedNameCallable {
	String getName();
}
