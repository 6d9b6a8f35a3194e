// Stand-in for the host's eel API: a machine's API and its process ids.
package com.intellij.platform.eel

import com.intellij.platform.eel.fs.EelFileSystemApi

/**
 * In this stub exec always throws and tunnels always reach the local machine's ports. The
 * platform's eel API does both on the machine it names.
 */
interface EelApi {
  val fs: EelFileSystemApi
  val descriptor: EelDescriptor
  val platform: EelPlatform
  val userInfo: EelUserInfo
  /** Starting processes on the machine; the console host runs processes on other machines only through their own APIs. */
  val exec: EelExecApi get() = throw UnsupportedOperationException("No process execution through eel on $descriptor")
  /** Connections to the machine's ports; here the local machine's. */
  val tunnels: EelTunnelsApi get() = object : EelTunnelsApi {}

  interface Pid {
    val value: Long
  }
}
