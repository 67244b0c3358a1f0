// Stand-in for the project editor's (host program) ObjectUtil: finding panels and paths of objects.
package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;

import java.util.Vector;

public class ObjectUtil {
	public static IPanel getParentPanel(IObject o) {
		IObject p = o == null ? null : o.getParent();
		while (p != null && !(p instanceof IPanel))
			p = p.getParent();
		return (IPanel) p;
	}

	/** The panels below root (or root itself) that hold an application of the same configuration. */
	public static Vector<IObject> getPanelsWithApp(IObject app, IObject root) {
		Vector<IObject> res = new Vector<IObject>();
		collect(((IApplication) app).getNode().getName(), root, res);
		return res;
	}

	private static void collect(String cfgName, IObject o, Vector<IObject> res) {
		if (o == null)
			return;
		if (o instanceof IPanel) {
			for (IApplication a : ((IPanel) o).getApplications())
				if (cfgName.equals(a.getNode().getName())) {
					res.add(o);
					break;
				}
			return;
		}
		for (IObject child : o.getChildren())
			collect(cfgName, child, res);
	}

	public static String getPath(IObject o, char separator) {
		StringBuilder sb = new StringBuilder();
		for (IObject p = o; p != null; p = p.getParent())
			sb.insert(0, separator + p.getName());
		return sb.toString();
	}
}
