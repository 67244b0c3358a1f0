// Stand-in for the project editor's (host program) IGenericContainer: an object that holds others.
package com.zennotec.ipp.core.objects;

public interface IGenericContainer extends IObject {
}
