// Stand-in for the IDE platform's PluginManager: only this plug-in is installed in the console host.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId

class PluginManager private constructor() {
  /** The console host runs no other plug-in, so another id is never found. */
  fun findEnabledPlugin(id: PluginId): PluginDescriptor? = null

  companion object {
    private val instance = PluginManager()
    @JvmStatic fun getInstance(): PluginManager = instance
  }
}
