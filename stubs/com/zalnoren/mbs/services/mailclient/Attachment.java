/*
 * Stand-in for the maker's mail attachment info (com.zalnoren.mbs.services.mailclient): the file
 * name of one attached part.
 */
package com.zalnoren.mbs.services.mailclient;

import java.io.Serializable;

public class Attachment implements Serializable {

  private final String name;

  public Attachment(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
