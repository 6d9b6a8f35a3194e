package com.intellij.docker.agent.cli

import java.io.OutputStream
import kotlinx.coroutines.Deferred

/** A started CLI process and the result it will produce when it ends. */
class AsyncCliProcess<T>(val process: Process, private val result: Deferred<T>) {
  /** The process's standard input. */
  val processInput: OutputStream get() = process.outputStream

  suspend fun await(): T = result.await()

  /** Same as [await]: the result once the process has ended and its output was read. */
  suspend fun processOutput(): T = await()
}
