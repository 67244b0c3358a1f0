/*
 * Stand-in for the maker's web framework push channel (org.welnetra.services.webfw.channel.Channel):
 * one per HTTP session (session attribute "channel", made by the wgui event servlet). HTML events
 * (scripts) sent to it wait in a queue; the event servlet writes them into its next answer to
 * that session (an event, a form post, or the poll /wgui/main with no component). Pages
 * (aliases) subscribe for the component changes they draw. When the session ends the channel is
 * destroyed: sending then throws IllegalStateException (what was queued before is still given to
 * the answer of the event that ended the session), and the components forget the session's
 * values.
 */
package org.welnetra.services.webfw.channel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.welnetra.services.wgui.AbstractWComponent;

public class Channel implements HttpSessionBindingListener {

  private final String sessionId;
  private final Set<String> pages = new LinkedHashSet<String>();
  private final List<String> events = new ArrayList<String>();
  private boolean destroyed;

  public Channel(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public synchronized void subscribe(String page) {
    pages.add(page);
  }

  public synchronized void unsubscribe(String page) {
    pages.remove(page);
  }

  public synchronized void unsubscribeAll() {
    pages.clear();
  }

  public synchronized boolean isSubscribed(String page) {
    return pages.contains(page);
  }

  /**
   * Queues an HTML event (usually a script) for the browser of this session.
   *
   * @throws IllegalStateException when the channel is destroyed
   */
  public synchronized void sendHTMLEvent(String html) {
    if (destroyed) {
      throw new IllegalStateException("Channel of session " + sessionId + " is destroyed");
    }
    events.add(html);
  }

  /** Takes the queued HTML events, oldest first. */
  public synchronized List<String> takeEvents() {
    List<String> taken = new ArrayList<String>(events);
    events.clear();
    return taken;
  }

  public synchronized boolean isDestroyed() {
    return destroyed;
  }

  public void valueBound(HttpSessionBindingEvent event) {
  }

  public void valueUnbound(HttpSessionBindingEvent event) {
    synchronized (this) {
      destroyed = true;
      pages.clear();
    }
    AbstractWComponent.releaseSession(sessionId);
  }
}
