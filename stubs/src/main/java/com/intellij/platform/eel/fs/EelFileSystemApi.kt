// Stand-in for the host's eel API: a machine's file system, here only its user and error kinds.
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.EelUserInfo
import com.intellij.platform.eel.path.EelPath

interface EelFileSystemApi {
  val user: EelUserInfo

  interface CreateTemporaryEntryError

  suspend fun createTemporaryDirectory(options: CreateTemporaryEntryOptions): EelResult<EelPath, CreateTemporaryEntryError>

  suspend fun createTemporaryFile(options: CreateTemporaryEntryOptions): EelResult<EelPath, CreateTemporaryEntryError>
}
