// Stand-in for the host's eel API: the user an eel API acts as.
package com.intellij.platform.eel

import com.intellij.platform.eel.path.EelPath

interface EelUserInfo {
  val home: EelPath
}

interface EelUserPosixInfo : EelUserInfo

interface EelUserWindowsInfo : EelUserInfo
