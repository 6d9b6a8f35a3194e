// Stand-in for the host's eel API: the extension that finds the machine of a descriptor.
package com.intellij.platform.eel.provider

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

interface EelMachineResolver {
  fun getResolvedEelMachine(eelDescriptor: EelDescriptor): EelMachine?
  suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): EelMachine?
  suspend fun resolveEelMachineByInternalName(internalName: String): EelMachine?

  companion object {
    val EP_NAME: ExtensionPointName<EelMachineResolver> = ExtensionPointName("com.intellij.eelMachineResolver")
  }
}
