/*
 * Holder that pairs a map entry with a table object, both set once in the constructor.
 */
package com.zennotec.cp.app.player.impl.lru;

import java.util.Map;

public class LRUEvent {

	private Map.Entry source;
	private Object table;

	public LRUEvent(Map.Entry source, Object table) {
		super();
		this.source = source;
		this.table = table;
	}

	public Map.Entry getSource() {
		return source;
	}

	public Object getTable() {
		return table;
	}
}
