// Stand-in for the host's project-to-machine lookups.
package com.intellij.platform.eel.provider

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelMachine

fun Project.getEelMachine(): EelMachine = getEelDescriptor().resolveEelMachine()
