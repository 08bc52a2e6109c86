package com.welvono.CGMServer.Utils;

/**
 * Takes a TMark built by the caller; TMark.NullMark is a shared instance.
 */
public abstract interface IMarkableOutputStream extends IMarkableStream
{
  public static final String TypeID = "Interface.Markable.Stream.Output";

  public abstract void Mark(IMarkableStream.TMark paramTMark);
}
