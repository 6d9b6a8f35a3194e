// Stand-in for the host's eel lookups: a path of this JVM as an eel path of the machine it lies on.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.path.EelPath
import java.nio.file.Path

fun Path.asEelPath(): EelPath = EelPath.parse(toAbsolutePath().toString(), getEelDescriptor())
