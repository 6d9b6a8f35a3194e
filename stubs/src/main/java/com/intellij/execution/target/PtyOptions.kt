// Stand-in for the host's target PTY options: the initial size of a pseudo-terminal.
package com.intellij.execution.target

interface PtyOptions {
  val initialColumns: Int
  val initialRows: Int
}
