package com.intellij.docker.agent.terminal.pipe;

import java.io.Closeable;

/** A stream of a container's output (a terminal, a log) shown in a tab until it is closed. */
public interface DockerBasePipe extends Closeable {
  /**
   * True once the pipe has been closed.
   */
  boolean isClosed();
}
