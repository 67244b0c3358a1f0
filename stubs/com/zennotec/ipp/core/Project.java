// Stand-in for the project editor's (host program) Project: the active project, its levels and the
// panels on each level.
package com.zennotec.ipp.core;

import com.zennotec.ipp.core.objects.BasicObject;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Project extends BasicObject {
	private static Project activeProject;
	private final Map<String, Vector<IPanel>> levels = new LinkedHashMap<String, Vector<IPanel>>();

	public Project(String name) {
		super(null, name, IObject.Type.PROJECT, "Project");
	}

	public static Project getActiveProject() {
		return activeProject;
	}

	public static void setActiveProject(Project p) {
		activeProject = p;
	}

	public Vector<String> getLevels() {
		return new Vector<String>(levels.keySet());
	}

	public Vector<IPanel> getPanels(String level) {
		return levels.get(level);
	}

	public void addPanel(String level, IPanel panel) {
		Vector<IPanel> panels = levels.get(level);
		if (panels == null) {
			panels = new Vector<IPanel>();
			levels.put(level, panels);
		}
		panels.add(panel);
	}
}
