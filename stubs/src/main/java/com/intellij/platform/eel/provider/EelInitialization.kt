// Stand-in for the host's eel initialization: runs the registered environment initializers for a descriptor.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelDescriptor

object EelInitialization {
  suspend fun runEelInitialization(descriptor: EelDescriptor) {}
}
