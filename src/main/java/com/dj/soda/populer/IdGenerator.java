/*
 * Hands out increasing ints starting at 1000, each value once, even across threads, through an
 * atomic counter.
 */
package com.dj.soda.populer;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call, so no two share extras by accident. */
public class IdGenerator {

	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	public static int nextId() {
		return NEXT.getAndIncrement();
	}
}
