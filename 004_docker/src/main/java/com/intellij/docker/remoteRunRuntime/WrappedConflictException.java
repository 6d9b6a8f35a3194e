package com.intellij.docker.remoteRunRuntime;

import com.intellij.remoteServer.util.ServerRuntimeException;

/** An engine call of a remote run failed because the request conflicts with the engine's state (a name in use, a running container); told apart by the agent's message. */
public class WrappedConflictException extends ServerRuntimeException {
  /**
   * The agent's message is passed on unchanged.
   */
  public WrappedConflictException(String message) {
    super(message);
  }
}
