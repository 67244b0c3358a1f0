/*
 * Recycles EventPrivate objects, each tied to one Event, in a static Vector capped at POOL_SIZE
 * (system property, default 20). getEvent takes the last pooled entry, or builds a new Event when
 * the pool is empty, then resets its topic, locker and properties. releaseEvent clears an entry
 * and returns it only when the caller passes the same locker. The EventPrivate is read from
 * Event's package-private field by reflection; when that fails, getEvent hands out plain events
 * and releaseEvent and allPostFinish do nothing. optimalPoolSize counts events created minus
 * releases that could not be pooled.
 */
package org.welnetra.eventadmin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.service.event.Event;

public 
class EventPool 
{  
  static final int  POOL_SIZE = Integer.getInteger("org.welnetra.eventadmin.poolSize", 20).intValue();      // POOL size
  static final Vector pool    = new Vector(POOL_SIZE);                                                 // event pool
  
  /**
   * Set after the first lookup attempt, so reflection runs once and its result, success or null,
   * is reused.
   */
  static boolean initDone;
  static Field   eventPrivateField; // null if the field can't be reached through reflection

  static int    optimalPoolSize = 0;
  
  static
  final
  EventPrivate getEventPrivate(Event event)
  {
    if(!initDone)
    {
      try {
        eventPrivateField = Event.class.getDeclaredField("eventPrivate");
        // calls setAccessible(true) through reflection
        Method setAccessibleMethod = Class.forName("java.lang.reflect.AccessibleObject")
                                          .getMethod("setAccessible", new Class[] { boolean.class });
        setAccessibleMethod.invoke(eventPrivateField, new Object[] { Boolean.TRUE });
      } catch(Throwable e) {
        eventPrivateField = null;
      }
      
      initDone = true;
    }
    
    try {
      return eventPrivateField == null ? null : (EventPrivate) eventPrivateField.get(event);
    } catch(Throwable e) {
      return null;
    }
  }

  // gets an Event from pool 
  public 
  static 
  Event getEvent(String topic, Dictionary properties, EventLocker eventLocker) 
  {
    EventPrivate eventPrivate;    
    synchronized (pool) 
    {
      int size;
      if ((size = pool.size()) == 0) 
      {
        Event event;
        // Without reflection the new event cannot be pooled, so it is returned as built, with no
        // locker.
        if ((eventPrivate = getEventPrivate(event = new Event(topic, properties))) == null) return event;
        
        // Counts each event created that can later return to the pool.
        optimalPoolSize++;                }
      else 
      {
        // Taking the last element means removeElementAt shifts nothing.
        eventPrivate = (EventPrivate) pool.elementAt(--size);
        pool.removeElementAt(size); // deleting last
      }
    }

    try 
    {
      // Topic is set before properties because setProperties stores the current topic under
      // "event.topics"; in reverse order it would store the cleared null topic.
      eventPrivate.setTopic(topic);
      eventPrivate.setEventLocker(eventLocker);
      eventPrivate.setProperties(properties);
    } 
    catch (RuntimeException e) 
    {
      // this may be an "invalid topic" error fired by validateTopicName
      eventPrivate.clear();
      // The cleared entry goes back to the pool, so a bad topic does not lose it; the caller still
      // gets the exception.
      pool.addElement  ( eventPrivate );
      throw e;
    }
    
    // The entry's event field is the Event it was built with, so callers get back that same Event
    // instance.
    return eventPrivate.event;
  }

  // returns an event to pool
  public
  static
  void releaseEvent(Event event, EventLocker eventLocker) 
  {
    EventPrivate eventPrivate;
    if ((eventPrivate = getEventPrivate(event)) == null) return;
    
    // Compared by identity: only the locker given to getEvent may release the event.
    if (eventPrivate.getEventLocker() != eventLocker) 
      throw new IllegalArgumentException("Invalid EventLocker for this event");
    
    // Cleared before pooling so no topic, locker or properties carry over to the next getEvent.
    eventPrivate.clear();

    synchronized (pool) 
    {
      int i = pool.size();
      // The contains check stops a second release from adding one entry twice. A release into a
      // full pool (20 entries at the default size) or a repeated release drops the entry and
      // lowers optimalPoolSize.
      if (i < POOL_SIZE && !pool.contains(eventPrivate)) 
        pool.addElement(eventPrivate);
      else
        optimalPoolSize--;
    }
  }

  // calls allPostFinish
  public
  static
  void allPostFinish(Event event) 
  {
    EventPrivate eventPrivate;
    if ((eventPrivate = getEventPrivate(event)) == null) return;
    
    EventLocker eventLocker;
    // Events handed out with a null locker get no callback.
    if ((eventLocker = eventPrivate.getEventLocker()) == null) return;
    
    eventLocker.allPostFinish(event);
  }

  public
  static
  final int getCurrentPoolSize() 
  {
    return pool.size();
  }
  
  public
  static
  final int getOptimalPoolSize() 
  {
    return optimalPoolSize;
  }
}
