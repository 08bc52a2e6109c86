package com.welvono.CGMServer.Utils;

/**
 * Exists is the plain test, while CheckExistance turns a false result into an exception.
 */
public interface IExistableObject extends IInterface
{
  String TypeID = "Interface.Existable";
  
  boolean Exists();
  
  void CheckExistance() throws ObjectIsNotExistException;
  
  /**
   * Nested here so every Existable implementer throws the same type.
   */
  static class ObjectIsNotExistException extends Exception
  {
    private static final long serialVersionUID = 1L;
    
    public ObjectIsNotExistException() {
      super("object is not exist");
    }
  }
}
