// Stand-in for the IDE platform's application life-cycle events.
package com.intellij.ide

import com.intellij.util.messages.Topic

/**
 * Declares fewer callbacks than the platform listener.
 */
interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: MutableList<String>) {}
  fun appStarted() {}
  fun appClosing() {}

  companion object {
    @JvmField
    val TOPIC: Topic<AppLifecycleListener> = Topic(AppLifecycleListener::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN)
  }
}
