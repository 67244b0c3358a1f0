/*
 * Callback that EventPool.allPostFinish invokes for a pooled event.
 */
package org.welnetra.eventadmin;

import org.osgi.service.event.Event;

public
interface EventLocker 
{
  void allPostFinish(Event event);
}
