// Stand-in for the project editor's (host program) IContainer: a folder of screens on a panel.
package com.zennotec.ipp.core.objects;

public interface IContainer extends IGenericContainer {
}
