/*
 * Wraps a process so the bytes on its stdin, stdout and stderr are also passed, as text, to
 * per-stream logging callbacks, while waiting, exit codes and killing go straight to the wrapped
 * process.
 */
package com.intellij.docker.utils

import com.intellij.openapi.diagnostic.Logger
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Longest message that log keeps: a 10000-character chunk is logged as its first 4096 characters.
 */
private const val MAX_LOGGED_CHUNK = 4096

/** A process whose stdin, stdout and stderr traffic is written to [logger] on TRACE, each chunk truncated. */
internal class LoggedProcess(
  private val delegate: Process,
  commandLine: List<String>,
  logger: Logger,
  logPrefix: String,
) : Process() {
  /**
   * With command line [docker, ps] and logPrefix p, the streams log under "[docker ps] p stdout:",
   * "[docker ps] p stderr:" and "[docker ps] p stdin:".
   */
  private val prefix = "[${commandLine.joinToString(" ")}] $logPrefix"
  private val input = LoggedInputStream(delegate.inputStream, logger, "$prefix stdout:")
  private val error = LoggedInputStream(delegate.errorStream, logger, "$prefix stderr:")
  private val output = LoggedOutputStream(delegate.outputStream, logger, "$prefix stdin:")

  override fun getOutputStream(): OutputStream = output
  override fun getInputStream(): InputStream = input
  override fun getErrorStream(): InputStream = error
  override fun waitFor(): Int = delegate.waitFor()
  override fun exitValue(): Int = delegate.exitValue()
  override fun destroy() = delegate.destroy()
  override fun destroyForcibly(): Process = delegate.destroyForcibly()
  override fun isAlive(): Boolean = delegate.isAlive
  override fun pid(): Long = delegate.pid()
}

internal class LoggedInputStream(stream: InputStream, private val logger: Logger, private val prefix: String) : FilterInputStream(stream) {
  private val myTruncatedLogger: (String) -> Unit = LoggedInputStreamMyTruncatedLoggerClosure(this)

  override fun read(): Int = super.read().also { if (it >= 0) myTruncatedLogger(it.toChar().toString()) }

  /**
   * End of stream (-1) and empty reads are not logged; FilterInputStream routes read(byte[])
   * through this method, so those bulk reads are logged here too.
   */
  override fun read(b: ByteArray, off: Int, len: Int): Int =
    super.read(b, off, len).also { if (it > 0) myTruncatedLogger(String(b, off, it, Charsets.UTF_8)) }

  fun log(message: String) = logger.trace("$prefix ${message.take(MAX_LOGGED_CHUNK)}")
}

internal class LoggedOutputStream(stream: OutputStream, private val logger: Logger, private val prefix: String) : FilterOutputStream(stream) {
  private val myTruncatedLogger: (String) -> Unit = LoggedOutputStreamMyTruncatedLoggerClosure(this)

  override fun write(b: Int) {
    out.write(b)
    myTruncatedLogger(b.toChar().toString())
  }

  /**
   * Overridden because FilterOutputStream's own version writes byte by byte through write(Int);
   * this one passes the chunk on in one call and logs it once, only after the write succeeded.
   */
  override fun write(b: ByteArray, off: Int, len: Int) {
    out.write(b, off, len)
    myTruncatedLogger(String(b, off, len, Charsets.UTF_8))
  }

  fun log(message: String) = logger.trace("$prefix ${message.take(MAX_LOGGED_CHUNK)}")
}
