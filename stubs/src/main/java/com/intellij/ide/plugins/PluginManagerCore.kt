// Stand-in for the IDE platform's PluginManagerCore: the console host does not run from the platform's sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic fun isRunningFromSources(): Boolean = false
}
