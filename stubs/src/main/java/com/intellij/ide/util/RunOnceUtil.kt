// Stand-in for the IDE platform's run-once helper: an action runs once per id, remembered in the application's properties.
package com.intellij.ide.util

object RunOnceUtil {
  @JvmStatic
  fun runOnceForApp(id: String, action: Runnable): Boolean {
    val key = "RunOnceActivity.$id"
    val properties = PropertiesComponent.getInstance()
    if (properties.getBoolean(key, false)) return false
    action.run()
    properties.setValue(key, true)
    return true
  }
}
