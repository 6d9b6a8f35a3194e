// Stand-in for the host's eel implementation: a Windows user.
package com.intellij.platform.eel.impl.base.fs

import com.intellij.platform.eel.EelUserWindowsInfo
import com.intellij.platform.eel.path.EelPath

data class EelUserWindowsInfoImpl(val userHome: EelPath) : EelUserWindowsInfo {
  override val home: EelPath get() = userHome
}
