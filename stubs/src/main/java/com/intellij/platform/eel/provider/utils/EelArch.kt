// Stand-in for the host's eel helpers: the platform's CpuArch as an eel architecture.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.EelPlatform
import com.intellij.util.system.CpuArch

fun CpuArch.toEelArch(): EelPlatform.Arch = when (this) {
  CpuArch.X86_64 -> EelPlatform.Arch.X86_64
  CpuArch.ARM64 -> EelPlatform.Arch.ARM_64
  CpuArch.OTHER -> EelPlatform.Arch.UNKNOWN
}
