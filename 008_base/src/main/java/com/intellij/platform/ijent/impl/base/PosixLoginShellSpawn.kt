package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelExecApi
import com.intellij.platform.eel.EelPosixProcess
import com.intellij.platform.eel.EelProcess
import com.intellij.platform.eel.ExecuteProcessOptionsBuilder
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.channels.EelSendChannel
import com.intellij.platform.eel.path.EelPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * Encodes everything needed to run a login-shell-captured exec and extract a
 * [EelExecApi.LoginShellHandle] without exposing the sentinel logic to callers.
 *
 * Construct via [create]. Use [options] as the argument to
 * `EelExecApi.executeProcess`, then pass the resulting process into
 * [runMachinery] to obtain the final [EelExecApi.LoginShellHandle].
 */
internal class PosixLoginShellSpawn private constructor(
  val options: EelExecApi.ExecuteProcessOptions,
  private val h1: String,
  private val h2: String,
) {
  companion object {
    private const val HEADER_LEN = 16
    private val HEADER_ALPHABET: CharArray = (('a'..'z') + ('A'..'Z') + ('0'..'9')).toCharArray()

    fun create(
      opts: EelExecApi.LoginShellOptions,
      shellPath: EelPath,
      ijentBinaryPath: EelPath,
    ): PosixLoginShellSpawn {
      val shellName = shellPath.fileName.lowercase()
      val h1 = freshHeader()
      val h2 = freshHeader()
      // The name is lowercased, so "NU" or "Nu" also takes the nu branch; any other shell is
      // assumed to accept -l, -i and -c.
      return if (shellName == "nu") {
        createForNu(opts, shellPath, ijentBinaryPath, h1, h2)
      } else {
        createForPosixShell(opts, shellPath, ijentBinaryPath, h1, h2)
      }
    }

    private fun createForPosixShell(
      opts: EelExecApi.LoginShellOptions,
      shellPath: EelPath,
      ijentBinaryPath: EelPath,
      h1: String,
      h2: String,
    ): PosixLoginShellSpawn {
      // The ijent binary path is passed as $0 to the inner shell so that
      // `"$0" print-env ...` resolves. The shell path is $1.
      val sentinelCommand =
        "\"${'$'}0\" print-env --print0 --h1 '$h1' --h2 '$h2' --exec-shell \"${'$'}1\""
      // With -c, the first argument after the command string becomes $0 and the next becomes $1,
      // so the order of the last two adds must not change.
      val outerArgs = buildList {
        add("-l")
        if (opts.interactive) add("-i")
        add("-c")
        add(sentinelCommand)
        add(ijentBinaryPath.toString())      // $0 inside the inner shell
        add(shellPath.toString())         // $1 inside the inner shell
      }
      val builder = ExecuteProcessOptionsBuilder(shellPath.toString())
        .args(outerArgs)
      val options = builder
        .interactionOptions(opts.pty ?: defaultPty())
        .env(opts.env)
        .workingDirectory(opts.workingDirectory)
        .scope(opts.scope)
        .build()
      // Both sentinels are wrapped in NUL bytes, matching the NUL-separated output of --print0, so
      // a random header only counts as a marker when it stands alone between separators.
      return PosixLoginShellSpawn(options, "\u0000$h1\u0000", "\u0000$h2\u0000")
    }

    private fun createForNu(
      opts: EelExecApi.LoginShellOptions,
      shellPath: EelPath,
      ijentBinaryPath: EelPath,
      h1: String,
      h2: String,
    ): PosixLoginShellSpawn {
      // Nu uses single-quoted paths for external commands.
      fun nuQuote(s: String) = "'${s.replace("'", "''")}'"
      val ijentQ = nuQuote(ijentBinaryPath.toString())
      val shellQ = nuQuote(shellPath.toString())
      val sentinelCommand =
        "^$ijentQ print-env --print0 --h1 '$h1' --h2 '$h2' --exec-shell $shellQ"
      val outerArgs = buildList {
        add("--login")
        if (opts.interactive) add("--interactive")
        add("--commands")
        add(sentinelCommand)
      }
      val builder = ExecuteProcessOptionsBuilder(shellPath.toString())
        .args(outerArgs)
      val options = builder
        .interactionOptions(opts.pty ?: defaultPty())
        .env(opts.env)
        .workingDirectory(opts.workingDirectory)
        .scope(opts.scope)
        .build()
      return PosixLoginShellSpawn(options, "\u0000$h1\u0000", "\u0000$h2\u0000")
    }

    private fun defaultPty(): EelExecApi.Pty = EelExecApi.Pty(80, 24, true)

    /**
     * Sixteen characters from a 62-symbol alphanumeric set, so the header needs no escaping inside
     * the single quotes of the sentinel command.
     */
    private fun freshHeader(): String {
      val sb = StringBuilder(HEADER_LEN)
      repeat(HEADER_LEN) { sb.append(HEADER_ALPHABET[Random.nextInt(HEADER_ALPHABET.size)]) }
      return sb.toString()
    }

    /**
     * Entries without '=' are dropped, which also drops the empty piece after a trailing NUL;
     * empty input yields an empty list.
     */
    internal fun parseEnvBytes(bytes: ByteArray): List<EelExecApi.EnvVar> =
      bytes.decodeToString().split('\u0000')
        .filter { it.contains('=') }
        .map { entry ->
          val eq = entry.indexOf('=')
          // Splits at the first '=', so "A=b=c" gives name "A" and value "b=c".
          EelExecApi.EnvVar(entry.substring(0, eq), entry.substring(eq + 1))
        }
  }

  /**
   * Wraps [rawDelegate] with a [SentinelSplitter], filtering the sentinel bytes
   * out of the stdout stream. Returns a [EelExecApi.LoginShellHandle] whose
   * `capturedEnv` and `process.stdout` fields are ready for use.
   *
   * @param scope Scope that runs the splitter loop and the environment parsing.
   */
  fun runMachinery(
    rawDelegate: GrpcIjentChildProcessDelegate,
    scope: CoroutineScope,
  ): EelExecApi.LoginShellHandle {
    val rawStdout = rawDelegate.stdout
    val splitter = SentinelSplitter(
      raw = rawStdout,
      startSentinel = h1.toByteArray(Charsets.US_ASCII),
      endSentinel = h2.toByteArray(Charsets.US_ASCII),
    )

    // The splitter loop is the only reader of the raw stdout; without it, neither the passthrough
    // nor the captured bytes ever receive data.
    scope.launch {
      splitter.runLoop()
    }

    // This completes only after the splitter has seen both sentinels, so if scope is cancelled
    // first, capturedEnv never resolves.
    val envDeferred = scope.async {
      val envBytes = splitter.captured.await()
      parseEnvBytes(envBytes)
    }

    // Build a wrapper process whose stdout is the filtered channel but whose
    // other streams (stdin, stderr, exitCode, pid) delegate to the original.
    val filteredProcess = FilteredEelPosixProcess(rawDelegate, splitter.passthrough)

    return object : EelExecApi.LoginShellHandle {
      override val process: EelProcess = filteredProcess
      override val capturedEnv: Deferred<List<EelExecApi.EnvVar>> = envDeferred
    }
  }

  /**
   * Process view whose stdout is [filteredStdout]; everything else is taken from [delegate].
   */
  private class FilteredEelPosixProcess(
    private val delegate: GrpcIjentChildProcessDelegate,
    filteredStdout: EelReceiveChannel,
  ) : EelPosixProcess {
    override val pid: EelApi.Pid = delegate.pid
    override val stdin: EelSendChannel = delegate.stdin
    override val stdout: EelReceiveChannel = filteredStdout
    override val stderr: EelReceiveChannel = delegate.stderr
    override val exitCode: SafeDeferred<Int> = delegate.exitCode

    /**
     * Passes this wrapper, not the delegate, so the converted process is built from the filtered
     * stdout.
     */
    override fun convertToJavaProcess(): Process = delegate.convertToJavaProcess(this)

    override suspend fun resizePty(columns: Int, rows: Int) = delegate.resizePty(columns, rows)

    override suspend fun interrupt() = delegate.interrupt()

    override suspend fun terminate() = delegate.terminate()

    override suspend fun kill() = delegate.kill()
  }
}
