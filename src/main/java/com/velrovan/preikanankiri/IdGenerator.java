/*
 * Gives out increasing request codes, starting at 1, from one static counter. incrementAndGet
 * keeps them distinct even when called from several threads.
 */
package com.velrovan.preikanankiri;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Intents that differ only in their extras match one
 * PendingIntent unless the request codes differ, so every call gives a new code.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
