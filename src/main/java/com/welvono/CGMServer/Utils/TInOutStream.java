/*
 * Destroyable base that exposes an input and an output stream; both accessors return null here.
 */
package com.welvono.CGMServer.Utils;

import java.io.InputStream;
import java.io.OutputStream;

public class TInOutStream extends TDestroyableObject
{
  public InputStream InStream() {
    return null;
  }
  
  public OutputStream OutStream() {
    return null;
  }
}
