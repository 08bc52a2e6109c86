package com.welvono.CGMServer.Utils;

/**
 * Its TypeID extends "Interface.Markable.Stream" by one dotted segment.
 */
public abstract interface IMarkableInputStream extends IMarkableStream
{
  public static final String TypeID = "Interface.Markable.Stream.Input";

  public abstract int Mark_Available(int paramInt)
    throws Exception;
}
