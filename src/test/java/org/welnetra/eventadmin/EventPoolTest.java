/*
 * Exercises EventPool's static pool in one test. An event is taken with a locker and finished, a
 * different locker may not release it, and releasing it with its own locker grows the pool by one.
 * A getEvent with a bad topic must leave the size unchanged. The next getEvent hands back that
 * same object, reset to the new topic, with the old properties gone.
 */
package org.welnetra.eventadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.osgi.service.event.Event;

/**
 * The event pool hands released events out again, only their own locker may release them, and a
 * bad topic leaves the pool as it was.
 */
public class EventPoolTest {

  @Test
  public void releasedEventsAreReusedAndGuardedByTheirLocker() {
    final List<Event> finished = new ArrayList<Event>();
    EventLocker locker = new EventLocker() {
      public void allPostFinish(Event event) {
        finished.add(event);
      }
    };
    Hashtable props = new Hashtable();
    props.put("a", "1");
    Event event = EventPool.getEvent("pool/first", props, locker);
    // The pool passes the finish to the event's locker, which records it.
    EventPool.allPostFinish(event);
    assertEquals(1, finished.size());
    try {
      // null is not the locker the event was taken with, so the release must be refused.
      EventPool.releaseEvent(event, null);
      fail("released with another locker");
    } catch (IllegalArgumentException e) {
      // expected
    }
    // The size is read just before the release because the pool is static, and other users in the
    // same JVM may have changed it.
    int size = EventPool.getCurrentPoolSize();
    EventPool.releaseEvent(event, locker);
    assertEquals(size + 1, EventPool.getCurrentPoolSize());

    try {
      // Tried while the pool holds the released event: the bad topic must not take that event out.
      EventPool.getEvent("pool//bad", null, locker);
      fail("bad topic accepted");
    } catch (IllegalArgumentException e) {
      assertEquals(size + 1, EventPool.getCurrentPoolSize());
    }

    Event again = EventPool.getEvent("pool/second", null, locker);
    // The released object itself is handed out again.
    assertSame(event, again);
    assertEquals("pool/second", again.getTopic());
    assertEquals(null, again.getProperty("a"));
    // The topic is also stored under the event.topics property.
    assertEquals("pool/second", again.getProperty("event.topics"));
    // Returns the event, so the pool holds it again for later users.
    EventPool.releaseEvent(again, locker);
  }
}
