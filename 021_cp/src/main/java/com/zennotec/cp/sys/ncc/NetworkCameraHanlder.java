/*
 * Contract that enumerates camera types and returns a camera control for a given class name, host,
 * port, user name and password.
 */
package com.zennotec.cp.sys.ncc;

import java.util.Enumeration;

public interface NetworkCameraHanlder {

    public Enumeration listCameraTypes();

    public NetworkCameraControl getNetworkCameraControl(String className, String host, int port, String userName, String password);
}
