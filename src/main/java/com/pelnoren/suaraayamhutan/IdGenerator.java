package com.pelnoren.suaraayamhutan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent that matches an older one, extras aside, is that
 * older one with its old extras, so each gets a fresh code. The codes start from the clock, so a
 * restarted process does not hand out codes of PendingIntents that may still exist.
 */
public final class IdGenerator {

	private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

	private IdGenerator() {
	}

	public static int next() {
		return nextId.getAndIncrement();
	}
}
