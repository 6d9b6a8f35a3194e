// Stand-in for the host's eel implementation: results and errors of file operations.
package com.intellij.platform.eel.impl.base.fs

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.fs.EelFileSystemApi
import com.intellij.platform.eel.path.EelPath
import java.io.IOException

object EelFsResultImpl {
  data class Ok<P>(override val value: P) : EelResult.Ok<P>
  data class Error<E>(override val error: E) : EelResult.Error<E>

  sealed class FsError(val where: EelPath, message: String) : IOException("$where: $message"), EelFileSystemApi.CreateTemporaryEntryError
  class DoesNotExist(where: EelPath, message: String) : FsError(where, message)
  class PermissionDenied(where: EelPath, message: String) : FsError(where, message)
  class Other(where: EelPath, message: String) : FsError(where, message)
}
