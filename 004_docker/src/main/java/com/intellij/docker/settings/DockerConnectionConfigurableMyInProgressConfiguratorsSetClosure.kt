package com.intellij.docker.settings

import java.util.concurrent.CopyOnWriteArraySet

class DockerConnectionConfigurableMyInProgressConfiguratorsSetClosure internal constructor(private val receiver: DockerConnectionConfigurable) : CopyOnWriteArraySet<String>() {
  /**
   * Removing the last configurator id hides the progress icon; removing a missing id on an empty
   * set hides it again, which is harmless.
   */
  override fun remove(element: String): Boolean {
    val removed = super.remove(element)
    // hide the progress icon once no configurator is in progress any more
    if (isEmpty()) {
      receiver.myProgressIconHolder.setVisible(false)
    }
    return removed
  }
}
