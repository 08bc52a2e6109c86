/*
 * A per-channel block of samples filled frame by frame, where Count frames are valid and
 * MissedCount counts frames lost to overflow; it can be serialised to bytes.
 */
package com.welvono.CGMServer.DEVICE.RegistratorModule;

public class TTransferBuffer {
  //-----------------------------------------------------------------------------
  public int ChannelsCount;
  public int Capacity;
  public int Count;
  public int MissedCount;
  public short[][] Data;
  //-----------------------------------------------------------------------------
  public TTransferBuffer(int pChannelsCount, int pCapacity) {
    ChannelsCount = pChannelsCount;
    Capacity = pCapacity;
    Count = 0;
    MissedCount = 0;
    Data = new short[ChannelsCount][Capacity];
    }
  //-----------------------------------------------------------------------------
  public void CheckCapacity(int Size) {
    // Doubles Capacity until Size fits (10000 for 25000 becomes 40000), then reallocates Data and
    // drops its contents; Capacity must be positive.
    if (Capacity < Size) {
      do Capacity <<= 1;
      while (Capacity < Size);
      Data = new short[ChannelsCount][Capacity];
      }
    }
  //-----------------------------------------------------------------------------
  public byte[] ToByteArray() {
    // Output is frame-major and little-endian, giving each channel's low then high byte per frame,
    // so 0x0102 becomes 0x02, 0x01; the length is ChannelsCount × 2 × Count.
    byte[] Result = new byte[ChannelsCount*2*Count];
    int RI = 0;
    for (int I=0;I<Count;I++)
      for (int J=0;J<ChannelsCount;J++) {
        Result[RI] = (byte)(Data[J][I] & 0xFF); RI++; Result[RI] = (byte)((Data[J][I] >> 8) & 0xFF); RI++;
        }
    return Result;
    }
  //-----------------------------------------------------------------------------
  }
