// Stand-in for the IDE platform's remote-server terminal listener: the callback for terminal size changes.
package com.intellij.remoteServer.agent.util.log;

public interface TerminalListener {
  @FunctionalInterface
  interface TtyResizeHandler {
    void onTtyResize(int columns, int rows);
  }
}
