// Stand-in for the host's eel initialization: the registered initializers prepare the descriptor's machine (the
// first that takes it), then a descriptor bound to a root path has that root routed to its machine.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPathBoundDescriptor

object EelInitialization {
  suspend fun runEelInitialization(descriptor: EelDescriptor) {
    val initializers = runCatching { EelEnvironmentInitializer.EP_NAME.extensionList }.getOrDefault(emptyList())
    initializers.firstNotNullOfOrNull { it.tryInitialize(descriptor) }
    if (descriptor is EelPathBoundDescriptor && descriptor !in routedDescriptors) routedDescriptors += descriptor
  }
}
