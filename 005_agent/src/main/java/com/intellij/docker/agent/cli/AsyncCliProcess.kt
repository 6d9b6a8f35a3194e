package com.intellij.docker.agent.cli

import java.io.OutputStream

/** A started CLI process and the result it will produce when it ends. */
interface AsyncCliProcess<T> {
  val process: Process

  /** The process's standard input. */
  val processInput: OutputStream get() = process.outputStream

  /**
   * True once the process has exited, whether or not its output has been read.
   */
  val isTerminated: Boolean get() = !process.isAlive

  suspend fun await(): T

  fun cancel() {
    // destroy only asks the process to end; it may still be running when this returns.
    process.destroy()
  }

  /** Same as [await]: the result once the process has ended and its output was read. */
  suspend fun processOutput(): T = await()
}
