/*
 * Checked exception type with no message or state of its own; it adds only a serial version
 * identifier.
 */
package com.welvono.CGMServer.Utils;

public class CancelException extends Exception
{
  private static final long serialVersionUID = 1L;
}
