/*
 * Stand-in for the maker's user admin (com.zalnoren.mbs.services.useradmin): signs a user in by
 * name and password; a refused sign-in throws.
 */
package com.zalnoren.mbs.services.useradmin;

public interface SimpleLogin {

  public Authorization login(String user, String password) throws Exception;
}
