// Stand-in for the IDE platform's InvalidDataException.
package com.intellij.openapi.util;

/**
 * Unchecked here, while the platform's class is a checked Exception.
 */
public class InvalidDataException extends RuntimeException {
  public InvalidDataException() {}
  public InvalidDataException(String message) { super(message); }
  public InvalidDataException(String message, Throwable cause) { super(message, cause); }
  public InvalidDataException(Throwable cause) { super(cause); }
}
