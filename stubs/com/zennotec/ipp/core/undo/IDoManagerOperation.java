// Stand-in for the project editor's (host program) IDoManagerOperation: an undoable operation that
// names the objects it changed or removed.
package com.zennotec.ipp.core.undo;

import com.zennotec.ipp.core.objects.IObject;

import java.util.List;

public interface IDoManagerOperation {
	IObject getChangedIObject();

	List<IObject> getRemovedIObjects();
}
