// Stand-in for the project editor's (host program) panel object: a panel on a level of the project,
// with its welcome screen, screens and applications.
package com.zennotec.ipp.impl.objects;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.BasicObject;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;

import java.util.ArrayList;
import java.util.List;

public class Panel extends BasicObject implements IPanel {
	private final Screen welcomeScreen;

	public Panel(Project project, String level, String name) {
		super(project, name, IObject.Type.PANEL, "Panel");
		project.addPanel(level, this);
		welcomeScreen = new Screen(this, name, IScreen.Types.WELCOME_SCREEN);
		getChildren().remove(welcomeScreen);
	}

	public IScreen getWelcomeScreen() {
		return welcomeScreen;
	}

	public List<IApplication> getApplications() {
		List<IApplication> res = new ArrayList<IApplication>();
		for (IObject o : getChildren())
			if (o instanceof IApplication)
				res.add((IApplication) o);
		return res;
	}
}
