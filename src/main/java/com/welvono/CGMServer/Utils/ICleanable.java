/*
 * Contract for a Clean operation that receives an int count and a shared TCanceller flag holder,
 * and may throw.
 */
package com.welvono.CGMServer.Utils;

public interface ICleanable extends IInterface
{
  String TypeID = "Interface.Cleanable";
  
  void Clean(int macCancelParts, TCanceller Canceller) throws Exception;
}
