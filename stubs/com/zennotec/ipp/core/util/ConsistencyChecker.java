// Stand-in for the project editor's (host program) ConsistencyChecker: checks the objects of the
// active project, a panel or the object in the editor: each object's own validity, and each
// screen's references to objects that are no longer in the project.
package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.BasicObject;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;

import java.util.Vector;

public class ConsistencyChecker {
	public static final String MISSING_OBJECT = "Missing object: ";

	public static Vector<ConsistencyCheckError> checkProject() {
		Vector<ConsistencyCheckError> res = new Vector<ConsistencyCheckError>();
		Project project = Project.getActiveProject();
		if (project != null)
			for (String level : project.getLevels())
				for (IPanel panel : project.getPanels(level))
					check(panel, res);
		return res;
	}

	public static Vector<ConsistencyCheckError> checkPanel() {
		Vector<ConsistencyCheckError> res = new Vector<ConsistencyCheckError>();
		IObject o = EditorChanger.getActiveEditorObject();
		IPanel panel = o instanceof IPanel ? (IPanel) o : ObjectUtil.getParentPanel(o);
		if (panel != null)
			check(panel, res);
		return res;
	}

	public static Vector<ConsistencyCheckError> checkCurrentView() {
		Vector<ConsistencyCheckError> res = new Vector<ConsistencyCheckError>();
		IObject o = EditorChanger.getActiveEditorObject();
		if (o != null)
			check(o, res);
		return res;
	}

	private static boolean contains(IObject o, IObject target) {
		if (o == target)
			return true;
		if (o != null)
			for (IObject child : o.getChildren())
				if (contains(child, target))
					return true;
		return false;
	}

	private static void check(IObject o, Vector<ConsistencyCheckError> res) {
		Status s = o.isValid();
		if (s != null && !s.isOK()) {
			if (!"".equals(s.getErrorMessage()))
				res.add(new ConsistencyCheckError(o, s.getErrorMessage(), true));
			if (!"".equals(s.getWarnMessage()))
				res.add(new ConsistencyCheckError(o, s.getWarnMessage(), false));
		}
		for (IObject child : o.getChildren()) {
			if (o instanceof IScreen && child instanceof BasicObject && child.isCrossReference()) {
				IObject target = ((BasicObject) child).getReference();
				if (!contains(Project.getActiveProject(), target))
					res.add(new ConsistencyCheckError(o, MISSING_OBJECT + target.getName(), true));
			}
			check(child, res);
		}
	}
}
