// Stand-in for the IDE platform's listener of the project's stored run configurations.
package com.intellij.execution

import com.intellij.util.messages.Topic

interface RunManagerListener {
  fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {}
  fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {}
  fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {}

  companion object {
    @JvmField
    val TOPIC: Topic<RunManagerListener> = Topic("RunManager", RunManagerListener::class.java)
  }
}
