// Stand-in for the host's eel initialization: a descriptor bound to a root path has that root routed to its machine.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPathBoundDescriptor

object EelInitialization {
  suspend fun runEelInitialization(descriptor: EelDescriptor) {
    if (descriptor is EelPathBoundDescriptor && descriptor !in routedDescriptors) routedDescriptors += descriptor
  }
}
