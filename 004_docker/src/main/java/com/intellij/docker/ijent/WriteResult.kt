/*
 * Writes a byte payload to a stream, closes the stream afterwards and returns the outcome as a
 * Result. With no TTY pipe, the bytes go straight out and are flushed. With a pipe, the previous
 * terminal line is cleared first, and a blue progress message shows on the pipe during the copy.
 */
package com.intellij.docker.ijent

import com.intellij.docker.agent.progress.TtySink
import com.intellij.docker.agent.progress.ttyClearPreviousLine
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.copyWithProgress
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import java.io.OutputStream

internal suspend fun writeResult(out: OutputStream, pipe: DockerTerminalPipe.WithTty?, bytes: ByteArray): Result<Unit> = safeCatching {
  out.use {
    if (pipe == null) {
      out.write(bytes)
      out.flush()
    }
    else {
      ttyClearPreviousLine(pipe.asTtySink())
      val text = TtySink.Colors.BLUE.applyTo(DockerBundle.message("Ijent.copying.remote.agent.binary"))
      copyWithProgress(bytes, text, pipe, out)
    }
  }
}
