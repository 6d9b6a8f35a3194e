// Stand-in for the station component's Toolbox app discovery: the app's launcher on PATH, started when asked.
package com.intellij.station.core.toolbox

import java.io.File

object ToolboxDiscovery {
  fun findToolbox(): File? = System.getenv("PATH").orEmpty().split(File.pathSeparator)
    .map { File(it, "jetbrains-toolbox") }.firstOrNull { it.canExecute() }

  /** Starts the Toolbox app when it is there; failures are swallowed. */
  suspend fun openToolboxSafe() {
    runCatching { findToolbox()?.let { ProcessBuilder(it.path).start() } }
  }
}
