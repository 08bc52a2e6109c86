package com.welvono.CGMServer.Utils;

/**
 * Root of the TypeID prefix hierarchy used by TObject.IsInheritedFrom.
 */
public abstract interface IInterface
{
  public static final String TypeID = "Interface";
}
