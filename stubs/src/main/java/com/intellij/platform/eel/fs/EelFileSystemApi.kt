// Stand-in for the host's eel API: a machine's file system, here only its user and error kinds.
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.EelUserInfo
import com.intellij.platform.eel.provider.LocalEelDescriptor

interface EelFileSystemApi {
  val user: EelUserInfo
  val descriptor: EelDescriptor get() = LocalEelDescriptor

  /** Deletes a file, or a folder with its content when [removeContent]. */
  suspend fun delete(path: EelPath, removeContent: Boolean): EelResult<Unit, EelFsError> = deleteLocal(path, removeContent)

  interface CreateTemporaryEntryError

  suspend fun createTemporaryDirectory(options: CreateTemporaryEntryOptions): EelResult<EelPath, CreateTemporaryEntryError>

  suspend fun createTemporaryFile(options: CreateTemporaryEntryOptions): EelResult<EelPath, CreateTemporaryEntryError>
}
