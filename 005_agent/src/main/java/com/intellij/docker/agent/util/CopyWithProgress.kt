package com.intellij.docker.agent.util

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.progress.ttyClearPreviousLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.OutputStream

/** Writes [bytes] to [out] in chunks, showing `text NN%` on the pipe's terminal (one line, rewritten as it grows). */
suspend fun copyWithProgress(bytes: ByteArray, text: String, pipe: DockerTerminalPipe.WithTty, out: OutputStream) = withContext(Dispatchers.IO) {
  val sink = pipe.asTtySink()
  val chunk = 64 * 1024
  var written = 0
  var shown = -1
  // Empty bytes skip the loop, leaving "text 0%" on screen.
  sink.ttyPrintln("$text 0%")
  while (written < bytes.size) {
    // Cancellation is checked between chunks.
    ensureActive()
    val n = minOf(chunk, bytes.size - written)
    out.write(bytes, written, n)
    written += n
    // Long arithmetic: as Int, written * 100 would overflow once past 21,474,836 bytes.
    val percent = (written * 100L / bytes.size).toInt()
    // Redrawn only when the percentage changes, so the line is printed at most 101 times.
    if (percent != shown) {
      shown = percent
      ttyClearPreviousLine(sink)
      sink.ttyPrintln("$text $percent%")
    }
  }
  out.flush()
}
