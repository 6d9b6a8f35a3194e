// Stand-in for the host's eel API: a machine's file system. Its calls reach the local machine's files through java.nio
// unless a machine's API overrides them (a container's agent does, through processes: IjentExecFileSystem).
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.EelUserInfo
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.provider.LocalEelDescriptor

interface EelFileSystemApi {
  val user: EelUserInfo
  val descriptor: EelDescriptor get() = LocalEelDescriptor

  /** Deletes a file, or a folder with its content when [removeContent]. */
  suspend fun delete(path: EelPath, removeContent: Boolean): EelResult<Unit, EelFsError> = deleteLocal(path, removeContent)

  /** The entries of a folder with their kinds; a link is followed when [resolve]. Called through [listDirectoryWithAttrs]. */
  suspend fun listEntries(path: EelPath, resolve: Boolean): EelResult<List<Pair<String, EelFileInfo>>, EelFsError> = listLocal(path, resolve)

  /** Called through [openForReading]. */
  suspend fun openReader(path: EelPath): EelResult<EelOpenedFile.Reader, EelFsError> = openLocal(path, write = false)

  /** Opens a file for writing from its start, made when missing. Called through [openForWriting]. */
  suspend fun openWriter(path: EelPath): EelResult<EelOpenedFile.Writer, EelFsError> = openLocal(path, write = true)

  /** Called through [move]. */
  suspend fun moveEntry(source: EelPath, target: EelPath, replace: Boolean, followLinks: Boolean): EelResult<Unit, EelFsError> =
    moveLocal(source, target, replace, followLinks)

  interface CreateTemporaryEntryError

  suspend fun createTemporaryDirectory(options: CreateTemporaryEntryOptions): EelResult<EelPath, CreateTemporaryEntryError>

  suspend fun createTemporaryFile(options: CreateTemporaryEntryOptions): EelResult<EelPath, CreateTemporaryEntryError>
}

interface EelFileSystemPosixApi : EelFileSystemApi {
  override val user: EelUserPosixInfo
}

interface EelFileSystemWindowsApi : EelFileSystemApi
