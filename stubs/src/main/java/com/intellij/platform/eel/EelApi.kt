// Stand-in for the host's eel API: a machine's API and its process ids.
package com.intellij.platform.eel

import com.intellij.platform.eel.fs.EelFileSystemApi

interface EelApi {
  val fs: EelFileSystemApi

  interface Pid {
    val value: Long
  }
}
