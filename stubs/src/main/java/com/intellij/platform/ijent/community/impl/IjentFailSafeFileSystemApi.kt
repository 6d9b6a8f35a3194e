// Stand-in for the host's fail-safe agent file system: each call goes to the file system of the machine's API as the
// descriptor resolves it at that time, so a machine whose agent was started again is reached through the new one.
package com.intellij.platform.ijent.community.impl

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.fs.CreateTemporaryEntryOptions
import com.intellij.platform.eel.fs.EelFileSystemApi
import com.intellij.platform.eel.fs.EelFileSystemPosixApi
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.platform.ijent.fs.IjentFileSystemApi
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/** [fallback]: the file system used while the descriptor's machine can't be resolved; none when null. */
fun ijentFailSafeFileSystemApi(scope: CoroutineScope, descriptor: EelDescriptor, fallback: IjentFileSystemApi?): IjentFileSystemApi =
  object : EelFileSystemPosixApi {
    private suspend fun fs(): EelFileSystemApi =
      if (fallback == null) descriptor.toEelApi().fs else runCatching { descriptor.toEelApi().fs }.getOrElse { fallback }

    override val descriptor: EelDescriptor get() = descriptor
    override val user: EelUserPosixInfo get() = runBlocking(scope.coroutineContext[Job] ?: EmptyCoroutineContext) { fs().user as EelUserPosixInfo }
    override suspend fun delete(path: EelPath, removeContent: Boolean) = fs().delete(path, removeContent)
    override suspend fun listEntries(path: EelPath, resolve: Boolean) = fs().listEntries(path, resolve)
    override suspend fun openReader(path: EelPath) = fs().openReader(path)
    override suspend fun openWriter(path: EelPath) = fs().openWriter(path)
    override suspend fun moveEntry(source: EelPath, target: EelPath, replace: Boolean, followLinks: Boolean) =
      fs().moveEntry(source, target, replace, followLinks)
    override suspend fun createTemporaryDirectory(options: CreateTemporaryEntryOptions) = fs().createTemporaryDirectory(options)
    override suspend fun createTemporaryFile(options: CreateTemporaryEntryOptions) = fs().createTemporaryFile(options)
  }
