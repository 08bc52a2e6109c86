/*
 * Root marker interface for the dotted TypeID strings that TObject.IsInheritedFrom compares by
 * prefix.
 */
package com.welvono.CGMServer.Utils;

public interface IInterface
{
  String TypeID = "Interface";
}
