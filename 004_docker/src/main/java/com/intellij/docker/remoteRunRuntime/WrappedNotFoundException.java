package com.intellij.docker.remoteRunRuntime;

import com.intellij.remoteServer.util.ServerRuntimeException;

/** An engine call of a remote run failed because the engine has no such container, image or volume; told apart by the agent's message. */
public class WrappedNotFoundException extends ServerRuntimeException {
  /**
   * The agent's message is passed on as it is.
   */
  public WrappedNotFoundException(String message) {
    super(message);
  }
}
