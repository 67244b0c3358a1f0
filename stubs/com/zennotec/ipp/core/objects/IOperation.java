// Stand-in for the project editor's (host program) IOperation: a control on a screen.
package com.zennotec.ipp.core.objects;

public interface IOperation extends IObject {
}
