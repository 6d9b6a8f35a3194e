/*
 * Opens a local file through RemoteFileService under the machine name machine and gets a
 * RemoteVirtualFile backed by a temp copy. It checks the content, the presentable name, and that
 * the same path gives back the same object. It then writes shorter text into the temp copy and
 * commits it, expecting the original to hold only the new text. Finally it moves the file and
 * expects the service to map the new path to the same virtual file.
 */
package com.intellij.docker.vfs

import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.localEel
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/** A machine's file opened as a local copy, written back whole (a shorter text leaves no old tail), and moved. */
class RemoteFileServiceTest {
  @Test
  fun `a file is copied, written back truncated and moved`() = runBlocking {
    val dir = Files.createTempDirectory("remoteFiles")
    val original = dir.resolve("a.txt").also { Files.writeString(it, "a longer original text") }
    // The service's work runs in this scope; cancelling it in finally stops that work before the
    // directory is deleted.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val service = RemoteFileService(scope)
    try {
      val remote = FileTreePath(localEel, "machine", EelPath.parse(original.toString(), LocalEelDescriptor))
      val file = service.getVirtualFile(remote) as RemoteVirtualFile
      assertEquals("a longer original text", String(file.contentsToByteArray()))
      assertEquals("machine: a.txt", file.presentableName)
      assertSame(file, service.getVirtualFile(remote))

      Files.writeString(file.tempFile.toNioPath(), "short")
      service.commitChangesToRemoteEnvironment(file)
      assertEquals("short", Files.readString(original))

      val moved = EelPath.parse(dir.resolve("b.txt").toString(), LocalEelDescriptor)
      service.moveFile(remote, moved)
      assertEquals("short", Files.readString(dir.resolve("b.txt")))
      assertSame(file, service.getCorrespondingVF(FileTreePath(localEel, "machine", moved)))
    }
    finally {
      scope.cancel()
      dir.toFile().deleteRecursively()
    }
  }
}
