package org.osgi.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zennotec.cp.launcher.Panel;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * Events of 144's Event class go through the program's EventAdmin to the handlers whose topic and
 * filter they match.
 */
public class EventDeliveryTest {

  @Test
  public void postedEventReachesTheMatchingHandler() throws Exception {
    // 144's copy is the one loaded, not the OSGi API's
    assertNotNull(Event.class.getDeclaredField("eventPrivate"));
    // The handler may run on another thread, so it hands events to a blocking queue that the test
    // waits on.
    final BlockingQueue<Event> received = new ArrayBlockingQueue<Event>(10);
    Hashtable props = new Hashtable();
    props.put(EventConstants.EVENT_TOPIC, "cp/test/*");
    props.put(EventConstants.EVENT_FILTER, "(room=kitchen)");
    ServiceRegistration reg = Panel.context().registerService(EventHandler.class.getName(), new EventHandler() {
      public void handleEvent(Event event) {
        received.add(event);
      }
    }, props);
    try {
      EventAdmin admin = Panel.service(EventAdmin.class);
      Hashtable other = new Hashtable();
      other.put("room", "hall");
      // Sent synchronously on a matching topic, but room=hall fails the filter, so the handler
      // never gets it.
      admin.sendEvent(new Event("cp/test/light", other));
      Hashtable kitchen = new Hashtable();
      kitchen.put("room", "kitchen");
      Event posted = new Event("cp/test/light", kitchen);
      admin.postEvent(posted);
      admin.postEvent(new Event("cp/other/light", kitchen));

      // Posting delivers asynchronously, so the test waits up to 5 seconds for the event.
      Event event = received.poll(5, TimeUnit.SECONDS);
      assertSame(posted, event);
      assertEquals("cp/test/light", event.getTopic());
      assertEquals("kitchen", event.getProperty("room"));
      assertEquals("cp/test/light", event.getProperty(EventConstants.EVENT_TOPIC));
      // Waits half a second more, so a late wrong delivery would be caught.
      assertNull("only the one matching event", received.poll(500, TimeUnit.MILLISECONDS));
    } finally {
      // Unregistered in finally, so the handler does not stay registered once the test ends, even
      // when an assertion fails.
      reg.unregister();
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void emptyTopicTokensAreRejected() {
    // The double slash leaves an empty token between cp and light.
    new Event("cp//light", null);
  }
}
