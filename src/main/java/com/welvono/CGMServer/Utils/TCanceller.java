/*
 * Holds a cancellation flag: Cancel sets flCancel to true, and nothing in this class ever clears
 * it.
 */
package com.welvono.CGMServer.Utils;

public class TCanceller
{
   public boolean flCancel = false;
   
   public void Cancel() {
      flCancel = true;
   }
}
