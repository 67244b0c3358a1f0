/*
 * Stand-in for the maker's JSP runtime base of the compiled pages
 * (com.zalnoren.mbs.services.http.jsp.JspBestPerformanceBase): the fixed markup of a page is a
 * class path resource beside the page class, named by _jspSetResourceName ("Login.res" for
 * ...jsp.Login). The resource is plain UTF-8 text; its segments are its lines, numbered from 0.
 * _jspDecode(from, to, out) writes segments from .. to-1, joined by line breaks, with no line
 * break after the last one (so a range may end inside a tag or attribute that the page's
 * dynamic output then completes). Segments past the end of the file are empty.
 */
package com.zalnoren.mbs.services.http.jsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class JspBestPerformanceBase extends JspServletBase {

  private String resourceName;
  private volatile String[] segments;

  protected void _jspSetResourceName(String name) {
    resourceName = name;
    segments = null;
  }

  protected void _jspDecode(int from, int to, JspMagicWriter out) throws IOException {
    String[] s = getSegments();
    for (int i = from; i < to; i++) {
      if (i > from) {
        out.write('\n');
      }
      if (i >= 0 && i < s.length) {
        out.write(s[i]);
      }
    }
  }

  private String[] getSegments() throws IOException {
    String[] s = segments;
    if (s == null) {
      List<String> lines = new ArrayList<String>();
      InputStream in = resourceName == null ? null : getClass().getResourceAsStream(resourceName);
      if (in == null) {
        throw new IOException("Page markup " + resourceName + " not found beside " + getClass().getName());
      }
      try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) {
          lines.add(line);
        }
      }
      s = lines.toArray(new String[lines.size()]);
      segments = s;
    }
    return s;
  }
}
