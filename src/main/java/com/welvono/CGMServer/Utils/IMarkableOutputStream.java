/*
 * Output side of a markable stream, which accepts TMark records through Mark.
 */
package com.welvono.CGMServer.Utils;

public interface IMarkableOutputStream extends IMarkableStream
{
  String TypeID = "Interface.Markable.Stream.Output";

  void Mark(TMark Mark);
}
