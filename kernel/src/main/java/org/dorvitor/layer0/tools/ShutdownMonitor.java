package org.dorvitor.layer0.tools;

public class ShutdownMonitor
{
	/**
	 * Serves only as the wait/notify lock object.
	 */
	private static Object sMonitor = new Object();
	private static boolean sRebootFlag = false;
	private static boolean sShutdownRequested = false;
	
	public static void requestReboot()
	{
		sRebootFlag = true;
		// The flag is set before notifying, so a woken waiter can see it through rebootFlag().
		requestShutdown();
	}
	
	public static void requestShutdown()
	{
		synchronized (sMonitor)
		{
			// Wakes one waiter. A request made before anyone waits is kept for the next wait.
			sShutdownRequested = true;
			sMonitor.notify();
		}
	}
	
	public static void waitForShutdownRequest() throws InterruptedException
	{
		synchronized (sMonitor)
		{
			while (!sShutdownRequested)
			{
				sMonitor.wait();
			}
			sShutdownRequested = false;
		}
	}
	
	public static boolean rebootFlag()
	{
		return sRebootFlag;
	}
}
