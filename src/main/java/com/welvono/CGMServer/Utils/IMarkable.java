/*
 * Marker for markable objects; it does not extend IInterface, yet its TypeID still begins with the
 * same root.
 */
package com.welvono.CGMServer.Utils;

public interface IMarkable
{
  String TypeID = "Interface.Markable";
}
