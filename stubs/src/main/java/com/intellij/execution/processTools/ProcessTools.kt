// Stand-in for the IDE platform's process tools: wait for a process and collect its output.
package com.intellij.execution.processTools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

class ProcessExecutionResult(val exitCode: Int, val stdOut: ByteArray, val stdErr: ByteArray)

suspend fun Process.getBareExecutionResult(): ProcessExecutionResult = coroutineScope {
  // A stream another reader already consumed and closed counts as empty.
  val out = async(Dispatchers.IO) { runCatching { inputStream.readAllBytes() }.getOrDefault(ByteArray(0)) }
  val err = async(Dispatchers.IO) { runCatching { errorStream.readAllBytes() }.getOrDefault(ByteArray(0)) }
  val code = runInterruptible(Dispatchers.IO) { waitFor() }
  ProcessExecutionResult(code, out.await(), err.await())
}
