package com.zennotec.cp.app.filebrowser2.data;

/**
 * Predicate that accepts or rejects a single CustomFile.
 */
public interface CustomFileFilter {
	boolean accept(CustomFile pathname);
}
