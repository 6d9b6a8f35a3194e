package com.intellij.docker.remoteDebug;

import org.jetbrains.annotations.NotNull;

/** A container port that a remote run must publish, such as the debugger's ("port.debugger"), found by its id. */
public class RemotePortRequest {
  private final String myId;
  private final String myPresentableName;

  public RemotePortRequest(@NotNull String id, @NotNull String presentableName) {
    myId = id;
    myPresentableName = presentableName;
  }

  public @NotNull String getId() {
    return myId;
  }

  /**
   * toString gives the presentable name, not the id, so lists showing the request show that name.
   */
  @Override
  public String toString() {
    return myPresentableName;
  }
}
