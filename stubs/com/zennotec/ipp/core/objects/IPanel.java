// Stand-in for the project editor's (host program) IPanel: a control panel of the project, its
// applications and its welcome screen.
package com.zennotec.ipp.core.objects;

import java.util.List;

public interface IPanel extends IGenericContainer {
	List<IApplication> getApplications();

	IScreen getWelcomeScreen();
}
