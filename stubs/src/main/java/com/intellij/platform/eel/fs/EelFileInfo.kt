// Stand-in for the host's eel API: what a directory listing says of each entry, and the listing itself (through the
// file system API; the local machine's files through java.nio).
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.asNioPath
import java.nio.file.Files
import java.nio.file.LinkOption

interface EelFileInfo {
  val type: Type

  sealed interface Type {
    object Directory : Type
    object Regular : Type
    object Other : Type
  }
}

interface EelPosixFileInfo : EelFileInfo {
  sealed interface Type : EelFileInfo.Type {
    object Symlink : Type
  }
}

data class EelFileInfoOfType(override val type: EelFileInfo.Type) : EelPosixFileInfo

class EelListDirectoryWithAttrsBuilder internal constructor(private val fs: EelFileSystemApi, private val path: EelPath) {
  private var resolve = true

  fun doNotResolve(): EelListDirectoryWithAttrsBuilder = apply { resolve = false }

  suspend fun eelIt(): EelResult<List<Pair<String, EelFileInfo>>, EelFsError> = fs.listEntries(path, resolve)
}

internal suspend fun listLocal(path: EelPath, resolve: Boolean): EelResult<List<Pair<String, EelFileInfo>>, EelFsError> = fsCall {
  val options = if (resolve) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
  Files.list(path.asNioPath()).use { entries ->
    entries.map { entry ->
      val type = when {
        Files.isSymbolicLink(entry) && !resolve -> EelPosixFileInfo.Type.Symlink
        Files.isDirectory(entry, *options) -> EelFileInfo.Type.Directory
        Files.isRegularFile(entry, *options) -> EelFileInfo.Type.Regular
        else -> EelFileInfo.Type.Other
      }
      entry.fileName.toString() to EelFileInfoOfType(type) as EelFileInfo
    }.toList()
  }
}

fun EelFileSystemApi.listDirectoryWithAttrs(path: EelPath): EelListDirectoryWithAttrsBuilder = EelListDirectoryWithAttrsBuilder(this, path)
