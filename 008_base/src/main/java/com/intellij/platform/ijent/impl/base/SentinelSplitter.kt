/*
 * Splits a byte stream around a marked section while it streams. Bytes before the start marker and
 * after the end marker go to passthrough; the bytes between the markers complete captured. runLoop
 * drives everything and must be called: it reads raw until EOF, keeping a pending tail between
 * reads so that a marker split across two reads is still found. Its finally block fails captured
 * if no section was ever completed and closes passthrough.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.provider.utils.EelOutputChannel
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Splits [raw] into the bytes between the first [startSentinel] and the next [endSentinel] ([captured]) and
 * everything else ([passthrough]), as the bytes arrive.
 */
internal class SentinelSplitter(
  private val raw: EelReceiveChannel,
  private val startSentinel: ByteArray,
  private val endSentinel: ByteArray,
) {
  private val capturedBytes = CompletableDeferred<ByteArray>()
  val captured: Deferred<ByteArray> get() = capturedBytes
  private val output = EelOutputChannel(false)
  val passthrough: EelReceiveChannel = output.exposedSource

  private enum class State { BEFORE, INSIDE, AFTER }

  suspend fun runLoop() {
    var state = State.BEFORE
    var pending = ByteArray(0)
    val buf = ByteBuffer.allocate(8192)
    try {
      while (true) {
        buf.clear()
        val eof = raw.receive(buf) == ReadResult.EOF
        buf.flip()
        pending += ByteArray(buf.remaining()).also { buf.get(it) }
        while (true) {
          when (state) {
            State.BEFORE -> {
              val at = pending.find(startSentinel)
              if (at < 0) {
                // With no match, the last startSentinel.size - 1 bytes are held back because they
                // may begin a marker; a 5-byte marker with 12 pending bytes passes 8 and keeps 4.
                // At EOF nothing is kept.
                val keep = if (eof) 0 else minOf(pending.size, startSentinel.size - 1)
                pass(pending.copyOfRange(0, pending.size - keep))
                pending = pending.copyOfRange(pending.size - keep, pending.size)
                break
              }
              pass(pending.copyOfRange(0, at))
              pending = pending.copyOfRange(at + startSentinel.size, pending.size)
              state = State.INSIDE
            }
            State.INSIDE -> {
              val at = pending.find(endSentinel)
              // Inside the section nothing is forwarded; the bytes stay pending until the end
              // marker appears.
              if (at < 0) break
              capturedBytes.complete(pending.copyOfRange(0, at))
              pending = pending.copyOfRange(at + endSentinel.size, pending.size)
              state = State.AFTER
            }
            State.AFTER -> {
              pass(pending)
              pending = ByteArray(0)
              break
            }
          }
        }
        if (eof) break
      }
    }
    finally {
      // completeExceptionally does nothing when captured is already complete, so this fails it
      // only when the section was never closed.
      capturedBytes.completeExceptionally(EelExecApi.EnvironmentVariablesException("The login shell ended before it printed its environment"))
      output.close(null)
    }
  }

  private suspend fun pass(bytes: ByteArray) {
    if (bytes.isNotEmpty()) output.send(ByteBuffer.wrap(bytes))
  }

  private fun ByteArray.find(what: ByteArray): Int {
    // When what is longer than the array, the range is empty and the result is -1.
    outer@ for (i in 0..size - what.size) {
      for (j in what.indices) if (this[i + j] != what[j]) continue@outer
      return i
    }
    return -1
  }
}
