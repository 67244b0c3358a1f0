/*
 * Callback interface whose one method receives an LRUEvent.
 */
package com.zennotec.cp.app.player.impl.lru;

public interface LRUEventListener {

	void mappingDropped(LRUEvent evt);
}
