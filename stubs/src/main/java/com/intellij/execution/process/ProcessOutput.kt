// Stand-in for the IDE platform's captured process output.
package com.intellij.execution.process

class ProcessOutput @JvmOverloads constructor(stdout: String = "", stderr: String = "", var exitCode: Int = -1) {
  private val out = StringBuilder(stdout)
  private val err = StringBuilder(stderr)
  var isTimeout: Boolean = false
  var isCancelled: Boolean = false

  val stdout: String get() = synchronized(out) { out.toString() }
  val stderr: String get() = synchronized(err) { err.toString() }
  /**
   * Drops only a trailing empty line; the platform by default drops all empty lines.
   */
  val stdoutLines: List<String> get() = stdout.lines().let { if (it.lastOrNull()?.isEmpty() == true) it.dropLast(1) else it }
  val stderrLines: List<String> get() = stderr.lines().let { if (it.lastOrNull()?.isEmpty() == true) it.dropLast(1) else it }

  fun appendStdout(text: String) { synchronized(out) { out.append(text) } }
  fun appendStderr(text: String) { synchronized(err) { err.append(text) } }
  fun checkSuccess(): Boolean = exitCode == 0 && !isTimeout && !isCancelled
}
