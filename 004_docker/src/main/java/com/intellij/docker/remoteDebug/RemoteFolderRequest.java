package com.intellij.docker.remoteDebug;

import org.jetbrains.annotations.NotNull;

/** A folder that a remote run must have mapped into the container, found by its id. */
public class RemoteFolderRequest {
  private final String myId;

  /**
   * The id is the request's only state and must not be null.
   */
  public RemoteFolderRequest(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getId() {
    return myId;
  }
}
