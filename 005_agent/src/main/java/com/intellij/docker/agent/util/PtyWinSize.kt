package com.intellij.docker.agent.util

import com.pty4j.PtyProcess
import com.pty4j.WinSize

/** Tells the process's pseudo-terminal its new size; a process on plain pipes has no terminal size to set. */
fun Process.setWinSizeIfPty(columns: Int, rows: Int) {
  // Nothing is sent to a finished process or to one without a pty.
  if (this is PtyProcess && isAlive) winSize = WinSize(columns, rows)
}
