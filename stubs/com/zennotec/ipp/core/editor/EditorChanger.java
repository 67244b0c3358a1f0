// Stand-in for the project editor's (host program) EditorChanger: which editor is active, on which
// object, and the objects selected in it.
package com.zennotec.ipp.core.editor;

import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

public class EditorChanger {
	private static String activeEditor = "";
	private static IObject activeEditorObject;
	private static final Vector<IObject> selection = new Vector<IObject>();

	public static String getActiveEditor() {
		return activeEditor;
	}

	public static IObject getActiveEditorObject() {
		return activeEditorObject;
	}

	public static Vector<IObject> getCurrentSelection() {
		return selection;
	}

	public static void setActiveEditor(String editor, IObject object) {
		activeEditor = editor;
		activeEditorObject = object;
		selection.clear();
		if (object != null)
			selection.add(object);
	}
}
