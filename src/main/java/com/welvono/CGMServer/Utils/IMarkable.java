package com.welvono.CGMServer.Utils;

/**
 * It carries only a TypeID and declares no methods.
 */
public abstract interface IMarkable
{
  public static final String TypeID = "Interface.Markable";
}
