// Stand-in for the host's local-target PTY options: wraps the local PTY options.
package com.intellij.execution.target.local

import com.intellij.execution.process.LocalPtyOptions
import com.intellij.execution.target.PtyOptions

class LocalTargetPtyOptions(val localPtyOptions: LocalPtyOptions) : PtyOptions {
  override val initialColumns: Int get() = localPtyOptions.initialColumns
  override val initialRows: Int get() = localPtyOptions.initialRows
}
