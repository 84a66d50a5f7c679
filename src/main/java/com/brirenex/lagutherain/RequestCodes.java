package com.brirenex.lagutherain;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes.
 */
public final class RequestCodes {

	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/** Returns a new request code on every call. */
	public static int next() {
		return NEXT.getAndIncrement();
	}
}
