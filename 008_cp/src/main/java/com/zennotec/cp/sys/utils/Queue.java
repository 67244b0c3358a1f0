package com.zennotec.cp.sys.utils;

import java.util.LinkedList;

/**
 * First-in first-out queue shared between threads; getNextElement does not wait and returns
 * null when the queue is empty.
 */
public class Queue {
	private LinkedList elements = new LinkedList();

	public synchronized void enqueue(Object element) {
		// A null element is accepted, but getNextElement cannot tell it from an empty queue.
		elements.addLast(element);
	}

	public synchronized Object getNextElement() {
		if (elements.isEmpty())
			return null;
		return elements.removeFirst();
	}
}
