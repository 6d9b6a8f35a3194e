package com.intellij.docker.remoteRunRuntime;

import com.intellij.remoteServer.util.ServerRuntimeException;

/** An engine call of a remote run failed because the container already was in the asked state; told apart by the agent's message. */
public class WrappedNotModifiedException extends ServerRuntimeException {
  /**
   * The agent's message is passed on as it is.
   */
  public WrappedNotModifiedException(String message) {
    super(message);
  }
}
