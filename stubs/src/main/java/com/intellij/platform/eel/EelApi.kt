// Stand-in for the host's eel API: a machine's API and its process ids.
package com.intellij.platform.eel

import com.intellij.platform.eel.fs.EelFileSystemApi

interface EelApi {
  val fs: EelFileSystemApi
  val descriptor: EelDescriptor
  val platform: EelPlatform
  val userInfo: EelUserInfo

  interface Pid {
    val value: Long
  }
}
