// Stand-in for the host's eel API: options of a temporary file or folder, and the builder call on the file system.
package com.intellij.platform.eel.fs

import com.intellij.platform.eel.EelResult
import com.intellij.platform.eel.path.EelPath

data class CreateTemporaryEntryOptions(val prefix: String = "", val suffix: String = "")

class CreateTemporaryEntryOptionsBuilder {
  private var prefix = ""
  private var suffix = ""
  fun prefix(value: String): CreateTemporaryEntryOptionsBuilder = apply { prefix = value }
  fun suffix(value: String): CreateTemporaryEntryOptionsBuilder = apply { suffix = value }
  fun build(): CreateTemporaryEntryOptions = CreateTemporaryEntryOptions(prefix, suffix)
}

class CreateTemporaryFileCall(private val fs: EelFileSystemApi) {
  private val builder = CreateTemporaryEntryOptionsBuilder()
  fun prefix(value: String): CreateTemporaryFileCall = apply { builder.prefix(value) }
  fun suffix(value: String): CreateTemporaryFileCall = apply { builder.suffix(value) }
  suspend fun eelIt(): EelResult<EelPath, EelFileSystemApi.CreateTemporaryEntryError> = fs.createTemporaryFile(builder.build())
}

fun EelFileSystemApi.createTemporaryFile(): CreateTemporaryFileCall = CreateTemporaryFileCall(this)
