package com.intellij.docker.remoteRunRuntime;

import com.intellij.remoteServer.util.ServerRuntimeException;

/** An engine call of a remote run failed because the engine failed on its side; told apart by the agent's message. */
public class WrappedInternalServerErrorException extends ServerRuntimeException {
  /**
   * The agent's message is passed on as it is.
   */
  public WrappedInternalServerErrorException(String message) {
    super(message);
  }
}
