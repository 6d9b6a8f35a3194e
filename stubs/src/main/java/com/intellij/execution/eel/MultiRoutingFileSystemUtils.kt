// Stand-in for the IDE platform's check of its multi-routing file system.
package com.intellij.execution.eel

import com.intellij.platform.core.nio.fs.MultiRoutingFileSystemProvider
import java.nio.file.FileSystems

object MultiRoutingFileSystemUtils {
  /** Whether the JVM's default file system is the routing one (see MultiRoutingFileSystemProvider). */
  fun isMultiRoutingFsEnabled(): Boolean = FileSystems.getDefault().provider() is MultiRoutingFileSystemProvider
}
