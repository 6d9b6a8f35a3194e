// Stand-in for the IDE platform's remote-servers framework: a failure of a server operation.
package com.intellij.remoteServer.util;

public class ServerRuntimeException extends Exception {
  public ServerRuntimeException(String message) { super(message); }
  public ServerRuntimeException(Throwable cause) { super(cause.getMessage(), cause); }
  public ServerRuntimeException(String message, Throwable cause) { super(message, cause); }
}
