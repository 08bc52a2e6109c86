/*
 * Contract for an event that stays signalled once Set is called, until Reset is called. Waiters
 * block through WaitOne. The timed overloads return a boolean result.
 */
package com.welvono.CGMServer.Utils;

import java.util.concurrent.TimeUnit;

public interface IResetEvent
{
  void Set();
  
  void Reset();
  
  void WaitOne() throws InterruptedException;
  
  boolean WaitOne(int timeout, TimeUnit unit) throws InterruptedException;
  
  boolean WaitOne(int milliseconds) throws InterruptedException;
  
  boolean HasSignalled();
}
