// Stand-in for the IDE platform's terminal tab of a deployment or container: a log handler with a terminal widget.
package com.intellij.remoteServer.impl.runtime.log;

public abstract class TerminalHandlerBase extends LoggingHandlerBase {
  public TerminalHandlerBase(String presentableName) { super(presentableName); }

  private volatile boolean closed;

  public boolean isClosed() { return closed; }

  public void close() {
    closed = true;
    dispose();
  }
}
