package org.dorvitor.container.impl;

/**
 * The kernel's clock: wall time in ms, and relative time in ns (timer units).
 */
public class Timer
	{
	public long getApproximateTime()
		{
		return System.currentTimeMillis();
		}

	public long getRelativeTime()
		{
		return System.nanoTime();
		}

	public long getRelativeTimeDivisor()
		{
		// Relative times are nanoseconds, so this divisor turns them into milliseconds.
		return 1000000L;
		}
	}
