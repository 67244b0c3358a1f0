// Stand-in for the project editor's (host program) MetaDataListener: told of property and note
// updates.
package com.zennotec.ipp.core.properties;

public interface MetaDataListener {
	void iObjectStateChanged(MetaDataEvent evt);
}
