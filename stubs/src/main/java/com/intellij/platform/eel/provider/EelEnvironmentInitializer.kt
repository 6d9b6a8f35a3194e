// Stand-in for the host's eel API: the extensions that prepare a machine before a project uses its paths.
package com.intellij.platform.eel.provider

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

interface EelEnvironmentInitializer {
  /** The machine of [eelDescriptor] made ready, or null when this initializer does not take it. */
  suspend fun tryInitialize(eelDescriptor: EelDescriptor): EelMachine?

  companion object {
    val EP_NAME: ExtensionPointName<EelEnvironmentInitializer> = ExtensionPointName("com.intellij.eelEnvironmentInitializer")
  }
}
