/*
 * Stand-in for the maker's MIME headers interface (com.zalnoren.mbs.services.mime): the first
 * value of a header by name, or null.
 */
package com.zalnoren.mbs.services.mime;

public interface Headers {

  String getHeader(String name);
}
