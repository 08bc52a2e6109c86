/*
 * Contract for reporting how full an object is, together with a mutable size pair. The current
 * parameters are passed in and a result object is returned. That result may be the same instance
 * or a new one.
 */
package com.welvono.CGMServer.Utils;

public interface IFillable extends IInterface
{
  String TypeID = "Interface.Fillable";
  
  TFillingParameters GetFillingParameters(TFillingParameters fpCurrent, int macCancelParts, TCanceller Canceller) throws Exception;
  
  public static class TFillingParameters
  {
    public int FilledSize;
    public int Size;
    
    public TFillingParameters() {
      Reset();
    }
    
    /**
     * Resets to an unknown fill state, with FilledSize -1 over Size 1, so FillFactor gives -1.0
     * until real values are set.
     */
    public void Reset() {
      FilledSize = -1;
      Size = 1;
    }
    
    public double FillFactor() {
      // The guard avoids dividing by a zero or negative Size. Adding 0.0 forces floating division,
      // so 3 filled of 4 gives 0.75 rather than 0.
      return Size > 0 ? (FilledSize + 0.0D) / Size : 0.0D;
    }
  }
}
