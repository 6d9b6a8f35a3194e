// Stand-in for the host's eel path helpers: a local NIO path seen as an eel path of the local machine.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.LocalEelDescriptor
import java.nio.file.Path

object JEelUtils {
  @JvmStatic
  fun toEelPath(path: Path): EelPath? = runCatching { EelPath.parse(path.toAbsolutePath().toString(), LocalEelDescriptor) }.getOrNull()
}
