/*
 * Stand-in for the maker's command parser service (com.zalnoren.util.parser.ParserService): runs
 * a platform command line. No implementation is registered, so callers skip their commands.
 */
package com.zalnoren.util.parser;

public interface ParserService {

  ParserService getInstance();

  void parseCommand(String command);

  void setOutputStream(java.io.PrintStream out);
}
