/*
 * Stand-in for the maker's page writer (com.zalnoren.mbs.services.http.jsp.JspMagicWriter): the
 * JspWriter of the pages, buffering the output and passing it to the response's writer on flush
 * (or when the buffer is full).
 */
package com.zalnoren.mbs.services.http.jsp;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Collects output in a StringBuilder and hands it to the response writer on flush.
 */
public class JspMagicWriter extends JspWriter {

  private final ServletResponse response;
  private final StringBuilder buffer = new StringBuilder();
  private Writer target;
  private boolean closed;

  public JspMagicWriter(ServletResponse response, int bufferSize, boolean autoFlush) {
    // A negative size (DEFAULT_BUFFER or UNBOUNDED_BUFFER) becomes 8192, and 0 means no limit, not
    // the direct writing a standard JspWriter does.
    super(bufferSize < 0 ? 8192 : bufferSize, autoFlush);
    this.response = response;
  }

  public void write(char[] cbuf, int off, int len) throws IOException {
    if (closed) {
      throw new IOException("Writer closed");
    }
    buffer.append(cbuf, off, len);
    if (bufferSize > 0 && buffer.length() >= bufferSize) {
      if (!autoFlush) {
        throw new IOException("Page buffer overflow");
      }
      flushBuffer();
    }
  }

  public void write(String s) throws IOException {
    char[] c = s.toCharArray();
    write(c, 0, c.length);
  }

  private void flushBuffer() throws IOException {
    if (buffer.length() > 0) {
      if (target == null) {
        target = response.getWriter();
      }
      target.write(buffer.toString());
      buffer.setLength(0);
    }
  }

  public void newLine() throws IOException {
    // Writes a bare newline, not the line.separator a standard JspWriter uses.
    write("\n");
  }

  public void print(boolean b) throws IOException {
    write(String.valueOf(b));
  }

  public void print(char c) throws IOException {
    write(String.valueOf(c));
  }

  public void print(int i) throws IOException {
    write(String.valueOf(i));
  }

  public void print(long l) throws IOException {
    write(String.valueOf(l));
  }

  public void print(float f) throws IOException {
    write(String.valueOf(f));
  }

  public void print(double d) throws IOException {
    write(String.valueOf(d));
  }

  public void print(char[] s) throws IOException {
    write(s, 0, s.length);
  }

  public void print(String s) throws IOException {
    write(String.valueOf(s));
  }

  public void print(Object obj) throws IOException {
    write(String.valueOf(obj));
  }

  public void println() throws IOException {
    newLine();
  }

  public void println(boolean x) throws IOException {
    print(x);
    newLine();
  }

  public void println(char x) throws IOException {
    print(x);
    newLine();
  }

  public void println(int x) throws IOException {
    print(x);
    newLine();
  }

  public void println(long x) throws IOException {
    print(x);
    newLine();
  }

  public void println(float x) throws IOException {
    print(x);
    newLine();
  }

  public void println(double x) throws IOException {
    print(x);
    newLine();
  }

  public void println(char[] x) throws IOException {
    print(x);
    newLine();
  }

  public void println(String x) throws IOException {
    print(x);
    newLine();
  }

  public void println(Object x) throws IOException {
    print(x);
    newLine();
  }

  /**
   * Never throws here; a standard JspWriter's clear throws IOException once the buffer was
   * flushed.
   */
  public void clear() throws IOException {
    buffer.setLength(0);
  }

  public void clearBuffer() throws IOException {
    buffer.setLength(0);
  }

  public void flush() throws IOException {
    if (closed) {
      return;
    }
    flushBuffer();
    if (target != null) {
      target.flush();
    }
  }

  public void close() throws IOException {
    if (!closed) {
      flush();
      closed = true;
    }
  }

  public int getRemaining() {
    return bufferSize <= 0 ? 0 : Math.max(0, bufferSize - buffer.length());
  }
}
