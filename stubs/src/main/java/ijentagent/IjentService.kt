// Stand-in for the remote exec agent: the gRPC service, doing the work on this machine.
package ijentagent

import com.google.protobuf.ByteString
import com.intellij.platform.ijent.impl.proto.*
import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import com.intellij.platform.ijent.impl.proto.Nothing as ProtoNothing
import com.intellij.platform.ijent.impl.proto.Path as ProtoPath
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** The protocol version this agent speaks; IJENT_PROTOCOL_HASH names another one, as an agent of another build would. */
private const val PROTOCOL_HASH = "3efe29027153223d48dd83017ac1600c982c16e583e83be3b6f47b9b5d696237"
private const val VERSION = "stand-in-1"

internal class IjentService : IjentGrpcGrpcKt.IjentGrpcCoroutineImplBase() {
  private val externalClis = ExternalClis()

  override suspend fun ijentInfo(request: ProtoNothing): IjentInfoResponse = ijentInfoResponse {
    architecture = when (val arch = System.getProperty("os.arch")) {
      "amd64" -> "x86_64"
      else -> arch
    }
    pid = pid { pid = ProcessHandle.current().pid() }
    buildInfo = buildInfo {
      version = VERSION
      protocolHash = System.getenv("IJENT_PROTOCOL_HASH") ?: PROTOCOL_HASH
    }
  }

  override suspend fun getUserHome(request: ProtoNothing): ProtoPath = path { path = System.getProperty("user.home") }

  /**
   * Only the global level takes effect here, and only to switch debug output on; the per-module
   * levels in the request are logged and otherwise ignored, unlike the agent, which applies each
   * of them.
   */
  override suspend fun logLevel(request: LogLevelRequest): ProtoNothing {
    AgentLog.global = request.global
    AgentLog.info("log levels: global=${request.global} exec=${request.execLog} env=${request.envVarLog} ext_cli=${request.extCliLog} conn=${request.connMgrLog} grpc=${request.grpcLog}")
    return nothing {}
  }

  override suspend fun test(request: TestRequest): TestResponse = testResponse { payload = request.payload }

  override suspend fun getEnvVariables(request: GetEnvVariablesRequest): GetEnvVariablesResponse {
    val shell = System.getenv("SHELL")?.takeIf { it.isNotEmpty() } ?: "/bin/sh"
    val variables: List<ByteString> = when (request.modeCase) {
      GetEnvVariablesRequest.ModeCase.MINIMAL -> System.getenv().map { (k, v) -> ByteString.copyFromUtf8("$k=$v") }
      GetEnvVariablesRequest.ModeCase.NON_INTERACTIVE -> loginShellEnv(listOf(shell, "-l", "-c", "env -0"))
      GetEnvVariablesRequest.ModeCase.INTERACTIVE -> loginShellEnv(listOf(shell, "-l", "-i", "-c", "env -0"))
      else -> return getEnvVariablesResponse { error = "No mode in the request" }
    } ?: return getEnvVariablesResponse { error = "The login shell $shell failed to print its environment" }
    return getEnvVariablesResponse { success = GetEnvVariablesResponseKt.variables { this.variables.addAll(variables) } }
  }

  /** The NUL-separated `env -0` output of a login shell, or null when the shell fails. */
  private suspend fun loginShellEnv(command: List<String>): List<ByteString>? = runInterruptible(Dispatchers.IO) {
    AgentLog.debug { "environment from $command" }
    val process = ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val out = process.inputStream.readBytes()
    if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
      process.destroyForcibly()
      return@runInterruptible null
    }
    ByteString.copyFrom(out).split0()
  }

  private fun ByteString.split0(): List<ByteString> {
    val result = ArrayList<ByteString>()
    var start = 0
    for (i in 0 until size()) if (byteAt(i).toInt() == 0) {
      if (i > start) result += substring(start, i)
      start = i + 1
    }
    if (start < size()) result += substring(start)
    return result
  }

  override suspend fun findExeInPath(request: FindExeInPathRequest): FindExeInPathResponse = findExeInPathResponse {
    for (dir in System.getenv("PATH").orEmpty().split(':').filter { it.isNotEmpty() }) {
      val file = File(dir, request.name)
      if (file.isFile && file.canExecute()) path += path { path = file.absolutePath }
    }
  }

  override fun execProcess(requests: Flow<ProcessInput>): Flow<ProcessEvent> = channelFlow { Exec.run(this, requests) }

  override fun createExternalCli(request: CreateExternalCliRequest): Flow<CreateExternalCliResponse> =
    channelFlow { externalClis.create(this, request) }

  override suspend fun deleteExternalCli(request: ProtoPath): DeleteExternalCliResponse = externalClis.delete(request.path)

  override fun externalCliProcess(requests: Flow<ExternalCliOutput>): Flow<ExternalCliInput> =
    channelFlow { externalClis.serveRun(this, requests) }
}

/** One process of `execProcess`. */
private object Exec {
  suspend fun run(out: ProducerScope<ProcessEvent>, requests: Flow<ProcessInput>) {
    val inputs = requests.produceIn(out)
    val start = inputs.receive().also { check(it.inputCase == ProcessInput.InputCase.START) { "The first message must start the process" } }.start
    val process = try {
      start(start)
    }
    catch (e: IOException) {
      out.send(processEvent { startError = e.message ?: e.toString() })
      inputs.cancel()
      return
    }
    AgentLog.debug { "started ${process.pid()}: ${start.argvList}" }
    out.send(processEvent { started = pid { pid = process.pid() } })
    val inputJob = out.launch(Dispatchers.IO) {
      val stdin = process.outputStream
      for (input in inputs) {
        when (input.inputCase) {
          ProcessInput.InputCase.STDIN -> try { stdin.write(input.stdin.toByteArray()); stdin.flush() } catch (_: IOException) {}
          ProcessInput.InputCase.CLOSE_STDIN -> try { stdin.close() } catch (_: IOException) {}
          ProcessInput.InputCase.RESIZE_PTY -> resize(process, input.resizePty)
          ProcessInput.InputCase.SIGNAL -> signal(process, input.signal)
          else -> error("Unexpected input ${input.inputCase}")
        }
      }
    }
    val stdout = out.launch(Dispatchers.IO) { pump(process.inputStream) { out.send(processEvent { this.stdout = it }) } }
    val stderr = out.launch(Dispatchers.IO) { pump(process.errorStream) { out.send(processEvent { this.stderr = it }) } }
    try {
      val code = runInterruptible(Dispatchers.IO) { process.waitFor() }
      stdout.join()
      stderr.join()
      out.send(processEvent { exitCode = code })
    }
    finally {
      // The stream ends with the exit code, whatever the IDE still sends.
      inputJob.cancel()
      inputs.cancel()
      if (process.isAlive) withContext(NonCancellable) { process.destroyForcibly() }
    }
  }

  private fun start(request: StartProcessRequest): Process {
    val argv = request.argvList
    if (argv.isEmpty()) throw IOException("No executable given")
    val command = if (request.hasPty()) {
      // A pseudo-terminal of the requested size through util-linux `script`; its output is the terminal's.
      val pty = request.pty
      val setup = "stty cols ${pty.columns} rows ${pty.rows}${if (pty.echo) "" else " -echo"}"
      listOf("script", "-q", "-e", "-c", "$setup; exec ${argv.joinToString(" ") { quote(it) }}", "/dev/null")
    }
    else argv
    val builder = ProcessBuilder(command)
    builder.environment().putAll(request.envMap)
    if (request.hasPty()) builder.environment().putIfAbsent("TERM", "xterm")
    if (request.hasWorkingDirectory()) builder.directory(File(request.workingDirectory.path))
    if (request.redirectStderr) builder.redirectErrorStream(true)
    return builder.start()
  }

  private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"

  private suspend fun pump(stream: java.io.InputStream, send: suspend (ByteString) -> Unit) {
    val buf = ByteArray(64 * 1024)
    while (true) {
      val n = try { stream.read(buf) } catch (_: IOException) { -1 }
      if (n < 0) break
      send(ByteString.copyFrom(buf, 0, n))
    }
  }

  /**
   * Only SIGTERM and SIGKILL are delivered as such; every other signal in the request reaches the
   * process as SIGINT, unlike the agent, which sends the signal the request names.
   */
  private fun signal(process: Process, signal: Signal) {
    when (signal) {
      Signal.SIGTERM -> process.destroy()
      Signal.SIGKILL -> process.destroyForcibly()
      else -> ProcessBuilder("kill", "-INT", process.pid().toString()).start().waitFor()
    }
  }

  /** The terminal of a `script` process is the stdin of its child. */
  private fun resize(process: Process, pty: Pty) {
    val child = process.toHandle().children().findFirst().orElse(null) ?: return
    val tty = try { Files.readSymbolicLink(java.nio.file.Path.of("/proc/${child.pid()}/fd/0")) } catch (_: IOException) { return }
    ProcessBuilder("stty", "-F", tty.toString(), "cols", pty.columns.toString(), "rows", pty.rows.toString()).start().waitFor()
  }
}
