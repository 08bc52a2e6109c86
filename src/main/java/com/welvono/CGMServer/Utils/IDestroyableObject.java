/*
 * Contract for destroying an object, where the boolean argument is passed through to the
 * implementation as a cancel flag.
 */
package com.welvono.CGMServer.Utils;

public interface IDestroyableObject extends IInterface
{
  String TypeID = "Interface.Destroyable";
  
  void Destroy(boolean flCancel) throws Exception;
}
