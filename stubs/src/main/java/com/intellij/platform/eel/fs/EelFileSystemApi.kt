// Stand-in for the host's eel API: a machine's file system, here only its user and error kinds.
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUserInfo
import com.intellij.platform.eel.provider.LocalEelDescriptor

interface EelFileSystemApi {
  val user: EelUserInfo
  val descriptor: EelDescriptor get() = LocalEelDescriptor

  interface CreateTemporaryEntryError
}
