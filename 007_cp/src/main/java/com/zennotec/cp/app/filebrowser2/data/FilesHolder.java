package com.zennotec.cp.app.filebrowser2.data;

/**
 * Marker interface with no methods; implementers are recognised by type alone.
 */
public interface FilesHolder {
}
