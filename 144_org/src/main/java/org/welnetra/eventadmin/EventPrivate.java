/*
 * Holds an event's topic, property table and locker as mutable state so EventPool can reuse one
 * object for many events. Each topic set is checked against a segment grammar, and properties are
 * copied into a Hashtable that is cleared and refilled rather than replaced.
 */
package org.welnetra.eventadmin;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.osgi.service.event.Event;

public
class EventPrivate
{
  // constructor assigned fields
  final Event event;
  
  String      topic;
  Hashtable   properties;
  EventLocker eventLocker;

  private static final String SEPARATOR    = "/";
  /**
   * Characters allowed inside one topic segment; "/" is absent, so separators can never pass as
   * segment text.
   */
  private static final String tokenGrammar = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

  /**
   * Topic is set before properties so that "event.topics" receives this topic.
   */
  public EventPrivate(String topic, Dictionary properties, Event event) {
    this.event = event;
    setTopic     (topic     );
    setProperties(properties);
  }

  public Hashtable   getProperties  () { return properties;  }
  public String      getTopic       () { return topic;       }
  public EventLocker getEventLocker () { return eventLocker; }
  
  /**
   * Empties the table but keeps it for reuse; the constructor always creates it, so it is never
   * null here.
   */
  void clear()
  {
    topic       = null;
    eventLocker = null;
    properties.clear();
  }
  
  // ************************************* implementation

  protected void setTopic(String topic) {
    validateTopicName(topic);
    this.topic = topic;
  }

  protected void setProperties(Dictionary properties) 
  {
    if (this.properties == null) 
      this.properties = new Hashtable(1);
    else
      this.properties.clear();

    // A null dictionary leaves only the "event.topics" entry.
    if (properties != null) 
    {
      for (Enumeration e = properties.keys(); e.hasMoreElements();) 
      {
        // Keys are cast to String, so a non-String key throws ClassCastException.
        String key = (String) e.nextElement();
        Object value = properties.get(key);
        this.properties.put(key, value);
      }
    }
    // Written after the copy, so it replaces any "event.topics" value the caller supplied.
    this.properties.put("event.topics", topic);
  }

  protected void setEventLocker(EventLocker eventLocker) {
    this.eventLocker = eventLocker;
  }
  
  /**
   * Example: "a/b" yields "a", "/", "b" and passes. "a/" runs out of tokens after "/" and fails,
   * as does the empty topic on its first token. "a//b" fails because the second "/" is checked as
   * a segment, and a leading "/" fails the same way.
   */
  private static final void validateTopicName(String topicName) {
    try {
      // separators are returned as tokens too
      StringTokenizer st = new StringTokenizer(topicName, SEPARATOR, true);
      // the first token must be a valid name
      validateToken(st.nextToken());

      // Tokens must alternate: a separator, then a segment.
      while (st.hasMoreTokens()) {
        // skip the separator
        st.nextToken();
        // parse the token
        validateToken(st.nextToken());
      }
    } catch (NoSuchElementException e) {
      // empty topic or trailing separator
      throw new IllegalArgumentException("invalid topic");
    }
  }

  private static final void validateToken(String topic) {
    int l = topic.length();
    if (l < 1) throw new IllegalArgumentException("invalid topic");
    for (int i = 0; i < l; i++) {
      // Any character outside the grammar, such as a space or ".", rejects the whole topic.
      if (tokenGrammar.indexOf(topic.charAt(i)) == -1)
        throw new IllegalArgumentException("invalid topic");
    }
  }
}
