package org.dorvitor.container;

import org.dorvitor.container.impl.Timer;

/**
 * The kernel: it resolves and evaluates requests and offers its logger, timer and debug state.
 */
public interface IKernel
	{
	ILogger getLogger();
	/**
	 * ConcurrentCache reads approximate time from this timer to check expiry and to set item ages.
	 */
	Timer getTimer();
	boolean inDebug();
	}
