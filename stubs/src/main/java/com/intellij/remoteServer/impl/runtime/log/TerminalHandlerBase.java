// Stand-in for the IDE platform's terminal tab of a deployment or container: a log handler with a terminal widget.
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.remoteServer.agent.util.log.TerminalListener;

public abstract class TerminalHandlerBase extends LoggingHandlerBase {
  private volatile boolean closed;
  private volatile java.io.OutputStream terminalInput;
  private volatile TerminalListener.TtyResizeHandler resizeHandler;

  public TerminalHandlerBase(String presentableName) { super(presentableName); }

  public boolean isClosed() { return closed; }

  public void close() {
    closed = true;
    host.TerminalCommands.INSTANCE.getTerminals().remove(this);
    dispose();
  }

  /** Where the terminal widget sends what the user types (the console host's `terminal <text>`). */
  protected void setTerminalInput(java.io.OutputStream input) {
    terminalInput = input;
    host.TerminalCommands.INSTANCE.getTerminals().add(this);
  }

  public java.io.OutputStream getTerminalInput() { return terminalInput; }

  public void setResizeHandler(TerminalListener.TtyResizeHandler handler) { resizeHandler = handler; }
}
