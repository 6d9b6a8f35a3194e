// Stand-in for the IDE platform's terminal tab of a deployment or container: a log handler with a terminal widget.
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.remoteServer.agent.util.log.TerminalListener;

public abstract class TerminalHandlerBase extends LoggingHandlerBase {
  private volatile boolean closed;
  private volatile TerminalListener.TtyResizeHandler resizeHandler;

  public TerminalHandlerBase(String presentableName) { super(presentableName); }

  public boolean isClosed() { return closed; }

  public void close() {
    closed = true;
    dispose();
  }

  public void setResizeHandler(TerminalListener.TtyResizeHandler handler) { resizeHandler = handler; }
}
