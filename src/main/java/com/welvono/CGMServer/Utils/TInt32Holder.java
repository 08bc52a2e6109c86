/*
 * Mutable int box, for passing a value that a callee can change; it defaults to 0.
 */
package com.welvono.CGMServer.Utils;

public class TInt32Holder
{
  public TInt32Holder()
  {
    this(0);
  }

  public TInt32Holder(int pValue)
  {
    this.Value = pValue;
  }

  public int Value;
}
