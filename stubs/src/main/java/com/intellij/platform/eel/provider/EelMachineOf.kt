// Stand-in for the host's eel lookups: the machine a project or a descriptor lives on.
package com.intellij.platform.eel.provider

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

fun Project.getEelMachine(): EelMachine = getEelDescriptor().resolveEelMachine()

fun EelDescriptor.getResolvedEelMachine(): EelMachine? = resolveEelMachine()

object EelMachineProviderUtil {
  fun getResolvedEelMachine(eelDescriptor: EelDescriptor): EelMachine? = eelDescriptor.getResolvedEelMachine()

  suspend fun resolveEelMachine(eelDescriptor: EelDescriptor): EelMachine = eelDescriptor.resolveEelMachine()
}
