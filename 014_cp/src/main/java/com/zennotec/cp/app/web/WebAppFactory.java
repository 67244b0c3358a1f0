package com.zennotec.cp.app.web;

/**
 * The implementations of WebAppFactory implement one method that creates new instance of a Web application.
 * This interface is implemented by each WebAppActivator.
 *
 */
public interface WebAppFactory {
  /**
   * Called to create each new instance of the Web application.
   */
  public BaseWebApplication newInstance();
}
