/*
 * Contract for objects that report an int through Available, tagged with a dotted TypeID that
 * extends the base interface's.
 */
package com.welvono.CGMServer.Utils;

public interface IAvailable extends IInterface
{
  String TypeID = "Interface.Available";
  
  int Available();
}
