// Stand-in for the host's eel API: the machine this JVM runs on.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.provider.utils.toEelArch
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.util.system.CpuArch

object LocalEelDescriptor : EelDescriptor {
  val platform: EelPlatform = CpuArch.CURRENT.toEelArch().let {
    when {
      SystemInfoRt.isWindows -> EelPlatform.Windows(it)
      SystemInfoRt.isMac -> EelPlatform.Darwin(it)
      else -> EelPlatform.Linux(it)
    }
  }
  override val osFamily: EelOsFamily = if (SystemInfoRt.isWindows) EelOsFamily.Windows else EelOsFamily.Posix
}
