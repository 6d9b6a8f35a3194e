// Stand-in for the host's eel lookups: the console host's projects and paths are all on the local machine.
package com.intellij.platform.eel.provider

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import java.nio.file.Path

fun Project.getEelDescriptor(): EelDescriptor = LocalEelDescriptor

fun Path.getEelDescriptor(): EelDescriptor = LocalEelDescriptor

fun getLocalEel(): EelApi = localEel
