// Stand-in for the project editor's (host program) IScreen: a screen of a panel and its sub pages.
package com.zennotec.ipp.core.objects;

import java.util.Vector;

public interface IScreen extends IGenericContainer {
	enum Types { WELCOME_SCREEN, CONTROL_SCREEN }

	boolean selectSubPage(Object page, int index);

	Vector<IObject> getCurrentPageChildren();
}
