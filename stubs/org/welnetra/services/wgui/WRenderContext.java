/*
 * Part of the stand-in web GUI framework (org.welnetra.services.wgui): what a component needs to
 * draw itself for one page request: the HTTP session id, the page's instance id (request
 * parameter iId), the locale (session attribute "locale.attr.name"), localized texts through the
 * ResourceProvider service, HTML escaping and the URLs of the event servlet.
 */
package org.welnetra.services.wgui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.zalnoren.util.resprovider.ResourceProvider;

public class WRenderContext {

  /** Session attribute holding the Locale of the pages. */
  public static final String LOCALE_ATTRIBUTE = "locale.attr.name";

  private final HttpServletRequest request;
  private final String sessionId;
  private final Locale locale;
  private String tagCssClass;
  private String tagMaxlength;

  public WRenderContext(HttpServletRequest request) {
    this.request = request;
    HttpSession session = request.getSession(true);
    this.sessionId = session.getId();
    Object l = session.getAttribute(LOCALE_ATTRIBUTE);
    this.locale = l instanceof Locale ? (Locale) l : Locale.ENGLISH;
    Activator.channelOf(session);
  }

  /** The css class the page's tag names, for a component that has none. */
  public void setTagCssClass(String cssClass) {
    tagCssClass = cssClass;
  }

  public String getTagCssClass() {
    return tagCssClass;
  }

  /** The most characters the page's tag lets a field take, or null. */
  public void setTagMaxlength(String maxlength) {
    tagMaxlength = maxlength;
  }

  public String getTagMaxlength() {
    return tagMaxlength;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public String getSessionId() {
    return sessionId;
  }

  /** The instance id of the page (request parameter iId), or null. */
  public String getInstanceId() {
    return request.getParameter("iId");
  }

  public String getPageAlias() {
    return request.getServletPath();
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * The text to show: a text starting with "$" is the key (without the "$") of a text of the
   * resource type; a key with no text shows as the key.
   */
  public String text(String resourceType, String text, Object[] args) {
    if (text == null) {
      return "";
    }
    if (!text.startsWith("$") || resourceType == null) {
      return text;
    }
    String key = text.substring(1);
    ResourceProvider provider = Activator.getResourceProvider();
    if (provider == null) {
      return key;
    }
    try {
      String value = provider.getString(new String[] {resourceType}, key, locale, args);
      return value == null ? key : value;
    } catch (RuntimeException e) {
      return key;
    }
  }

  /** The URL of the event servlet for an event of the component. */
  public static String eventUrl(WComponent component, int eventId) {
    StringBuilder url = new StringBuilder(WEventServlet.ALIAS).append("?cId=").append(component.getComponentId());
    if (component.getInstanceId() != null) {
      url.append("&iId=").append(encode(component.getInstanceId()));
    }
    return url.append("&eId=").append(eventId).toString();
  }

  public static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static String esc(Object o) {
    if (o == null) {
      return "";
    }
    String s = o.toString();
    StringBuilder b = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<':
          b.append("&lt;");
          break;
        case '>':
          b.append("&gt;");
          break;
        case '&':
          b.append("&amp;");
          break;
        case '"':
          b.append("&quot;");
          break;
        case '\'':
          b.append("&#39;");
          break;
        default:
          b.append(c);
      }
    }
    return b.toString();
  }

  /** Appends name="value" (escaped) when the value is not null. */
  public static void attr(StringBuilder html, String name, Object value) {
    if (value != null) {
      html.append(' ').append(name).append("=\"").append(esc(value)).append('"');
    }
  }
}
