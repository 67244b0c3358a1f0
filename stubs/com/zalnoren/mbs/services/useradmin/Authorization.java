/*
 * Stand-in for the maker's user admin (com.zalnoren.mbs.services.useradmin): the authorization
 * of a signed-in user, an OSGi user admin Authorization.
 */
package com.zalnoren.mbs.services.useradmin;

public interface Authorization extends org.osgi.service.useradmin.Authorization {
}
