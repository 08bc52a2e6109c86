package com.welvono.CGMServer.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Manual reset event: it stays signalled until Reset, built on a CountDownLatch that cannot be
 * re-armed.
 */
public class TManualResetEvent
{
	private volatile CountDownLatch event;
	private Object mutex = new Object();
	private volatile boolean flSet;

	public TManualResetEvent(boolean signalled)
	{
		// A latch of count 0 starts open, matching the signalled state.
		if (signalled) event = new CountDownLatch(0); else event = new CountDownLatch(1);
		flSet = signalled;
	}
	
	public TManualResetEvent()
	{
		this(false);
	}
	
	public void Set()
	{
		synchronized(mutex)
		{
			// countDown on an open latch does nothing, so repeated Set calls are harmless.
			event.countDown();
			
			flSet = true;
		}
	}

	public void Reset()
	{
		synchronized(mutex)
		{
			flSet = false;
			
			// Only an open latch is replaced, so threads already waiting on an unopened latch keep
			// waiting.
			if (event.getCount() == 0) event = new CountDownLatch(1);
		}
	}

	public void WaitOne() throws InterruptedException
	{
		// Reads the latch without the lock (it is volatile), so a concurrent Reset can swap it after
		// the flag check; the wait is then on the new latch.
		if (flSet) return; /*fast exit*/
		
		event.await();
	}

	public boolean WaitOne(int timeout, TimeUnit unit) throws InterruptedException
	{
		if (flSet) return true; /*fast exit*/

		return event.await(timeout, unit);
	}

	public boolean WaitOne(int milliseconds) throws InterruptedException
	{
		return WaitOne(milliseconds, TimeUnit.MILLISECONDS);
	}

	public boolean HasSignalled()
	{
		return flSet;
	}
}
