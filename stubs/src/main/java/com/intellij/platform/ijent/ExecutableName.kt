// Stand-in for the host's ijent API: the file name of the agent binary for a platform.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.getOsName

fun EelPlatform.getExecutableName(): String {
  val arch = when (arch) {
    EelPlatform.Arch.X86_64 -> "x86_64"
    EelPlatform.Arch.ARM_64 -> "aarch64"
    EelPlatform.Arch.UNKNOWN -> "unknown"
  }
  return "ijent-${getOsName()}-$arch" + if (this is EelPlatform.Windows) ".exe" else ""
}
