// Stand-in for the host's eel lookups: paths lie on the local machine, except those under the root of a machine
// initialized for a project (see EelInitialization), which lie on that machine.
package com.intellij.platform.eel.provider

import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPathBoundDescriptor
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** Descriptors whose root paths route to their machine, as initialization leaves them. */
internal val routedDescriptors = CopyOnWriteArrayList<EelPathBoundDescriptor>()

fun Project.getEelDescriptor(): EelDescriptor = basePath?.let { Path.of(it).getEelDescriptor() } ?: LocalEelDescriptor

fun Path.getEelDescriptor(): EelDescriptor = routedDescriptors.firstOrNull { startsWith(it.rootPath) } ?: LocalEelDescriptor

fun getLocalEel(): EelApi = localEel
