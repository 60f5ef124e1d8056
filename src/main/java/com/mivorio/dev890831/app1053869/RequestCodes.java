package com.mivorio.dev890831.app1053869;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes, unique and increasing for the life of the process.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(0);

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
