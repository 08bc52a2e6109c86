/*
 * Contract for switching an object between enabled and disabled states and querying that state.
 * Each of the three calls takes the same int count and TCanceller pair, and each may throw.
 */
package com.welvono.CGMServer.Utils;

public interface IDisable extends IInterface
{
  String TypeID = "Interface.Disable";
  
  void Enable(int macCancelParts, TCanceller Canceller) throws Exception;
  
  void Disable(int macCancelParts, TCanceller Canceller) throws Exception;
  
  boolean IsDisabled(int macCancelParts, TCanceller Canceller) throws Exception;
}
