// Stand-in for the host's eel API: the user an eel API acts as.
package com.intellij.platform.eel

import com.intellij.platform.eel.path.EelPath

interface EelUserInfo {
  val home: EelPath
}

interface EelUserPosixInfo : EelUserInfo {
  /**
   * In this stub uid and gid always throw, while the platform's posix user info gives the user's
   * ids.
   */
  val uid: Int get() = throw UnsupportedOperationException("The user id is not known here")
  val gid: Int get() = throw UnsupportedOperationException("The group id is not known here")
}

interface EelUserWindowsInfo : EelUserInfo
