/*
 * A mutable box around one TTransferBuffer reference, so a method can hand a replacement buffer
 * back through a parameter; the no-argument constructor leaves Value null.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule;

public class TTransferBufferHolder {
  //-----------------------------------------------------------------------------
  public TTransferBuffer Value;
  //-----------------------------------------------------------------------------
  public TTransferBufferHolder() {
    }
  //-----------------------------------------------------------------------------
  public TTransferBufferHolder(TTransferBuffer pValue) {
    Value = pValue;
    }
  //-----------------------------------------------------------------------------
  }
