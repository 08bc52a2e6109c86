/*
 * Input side of a markable stream, adding Mark_Available, which takes an int and returns an int.
 */
package com.welvono.CGMServer.Utils;

public interface IMarkableInputStream extends IMarkableStream
{
  String TypeID = "Interface.Markable.Stream.Input";

  int Mark_Available(int paramInt) throws Exception;
}
