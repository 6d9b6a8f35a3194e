// Stand-in for the remote exec agent: external CLI files, whose runs are served by the IDE.
package ijentagent

import com.google.protobuf.ByteString
import com.intellij.platform.ijent.impl.proto.*
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible

/**
 * A CLI file is a shell script that runs `external-cli-call` of this program, which connects back to the agent on a
 * loopback port. Each run is announced on the file's `createExternalCli` stream and served on `externalCliProcess`.
 * Frames on the run's socket: 1 data of stdin / stdout, 2 stderr, 3 exit code, 0 end of stdin.
 */
internal class ExternalClis {
  private class Run(val socket: Socket, val input: DataInputStream, val output: DataOutputStream)

  private val dir: Path = Files.createTempDirectory("ijent-external-cli")
  private val clis = ConcurrentHashMap<String, Channel<Run>>()
  private val fileById = ConcurrentHashMap<String, Path>()
  private val runs = ConcurrentHashMap<Long, Run>()
  private val nextLaunch = AtomicLong()
  private val server: ServerSocket by lazy {
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
      thread(isDaemon = true, name = "external CLI runs") {
        while (true) {
          val socket = server.accept()
          val input = DataInputStream(socket.getInputStream())
          val id = input.readUTF()
          clis[id]?.trySend(Run(socket, input, DataOutputStream(socket.getOutputStream()))) ?: socket.close()
        }
      }
    }
  }

  suspend fun create(out: ProducerScope<CreateExternalCliResponse>, request: CreateExternalCliRequest) {
    val name = request.exactName.ifEmpty { request.filePrefix + UUID.randomUUID().toString().take(8) }
    val file = dir.resolve(name)
    val id = UUID.randomUUID().toString()
    val java = ProcessHandle.current().info().command().orElse("java")
    val script = "#!/bin/sh\nIJENT_CLI_FILE=\"$0\" exec '$java' -cp '${System.getProperty("java.class.path")}' ijentagent.IjentAgentKt external-cli-call ${server.localPort} $id \"$@\"\n"
    try {
      Files.writeString(file, script)
      Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"))
    }
    catch (_: AccessDeniedException) {
      out.send(createExternalCliResponse { head = createExternalCliResponseHead { errorPermissionDenied = path { path = file.toString() } } })
      return
    }
    catch (e: IOException) {
      out.send(createExternalCliResponse { head = createExternalCliResponseHead { errorOther = pathError { path = path { path = file.toString() }; error = e.toString() } } })
      return
    }
    val pending = Channel<Run>(Channel.UNLIMITED)
    clis[id] = pending
    fileById[id] = file
    try {
      out.send(createExternalCliResponse { head = createExternalCliResponseHead { success = path { path = file.toString() } } })
      for (run in pending) {
        val launchId = nextLaunch.incrementAndGet()
        val launch = runInterruptible(Dispatchers.IO) {
          val input = run.input
          externalCliLaunch {
            this.launchId = launchId
            pid = pid { pid = input.readLong() }
            workdir = path { path = input.readUTF() }
            exeName = path { path = input.readUTF() }
            repeat(input.readInt()) { args += input.readUTF() }
            repeat(input.readInt()) { env[input.readUTF()] = input.readUTF() }
          }
        }
        runs[launchId] = run
        AgentLog.debug { "external CLI $file run $launchId: ${launch.argsList}" }
        out.send(createExternalCliResponse { this.launch = launch })
      }
    }
    finally {
      clis.remove(id)
      pending.close()
    }
  }

  fun delete(path: String): DeleteExternalCliResponse {
    val id = fileById.entries.firstOrNull { it.value.toString() == path }?.key
      ?: return deleteExternalCliResponse { errorUnknownPath = nothing {} }
    return try {
      Files.deleteIfExists(fileById.getValue(id))
      fileById.remove(id)
      clis.remove(id)?.close()
      deleteExternalCliResponse { success = nothing {} }
    }
    catch (_: AccessDeniedException) {
      deleteExternalCliResponse { errorPermissionDenied = nothing {} }
    }
    catch (e: IOException) {
      deleteExternalCliResponse { errorOther = e.toString() }
    }
  }

  suspend fun serveRun(out: ProducerScope<ExternalCliInput>, requests: Flow<ExternalCliOutput>) {
    val messages = requests.produceIn(out)
    val first = messages.receive()
    check(first.outputCase == ExternalCliOutput.OutputCase.LAUNCH_ID) { "The first message must name the launch" }
    val run = runs.remove(first.launchId) ?: error("Unknown launch ${first.launchId}")
    val stdin = out.launch(Dispatchers.IO) {
      while (true) {
        val type = try { run.input.readByte().toInt() } catch (_: IOException) { break }
        if (type == 0) break
        val bytes = ByteArray(run.input.readInt()).also { run.input.readFully(it) }
        out.send(externalCliInput { this.stdin = ByteString.copyFrom(bytes) })
      }
      out.send(externalCliInput { stdinClosed = nothing {} })
    }
    try {
      for (message in messages) runInterruptible(Dispatchers.IO) {
        val o = run.output
        when (message.outputCase) {
          ExternalCliOutput.OutputCase.STDOUT -> { o.writeByte(1); o.writeInt(message.stdout.size()); message.stdout.writeTo(o) }
          ExternalCliOutput.OutputCase.STDERR -> { o.writeByte(2); o.writeInt(message.stderr.size()); message.stderr.writeTo(o) }
          ExternalCliOutput.OutputCase.EXIT_CODE -> { o.writeByte(3); o.writeInt(message.exitCode) }
          else -> error("Unexpected message ${message.outputCase}")
        }
        o.flush()
      }
    }
    finally {
      stdin.cancel()
      run.socket.close()
    }
  }
}

/** One run of a CLI file: it tells the agent who it is, then carries stdin, stdout, stderr and the exit code. */
internal object ExternalCliCall {
  fun run(port: Int, id: String, args: List<String>): Int {
    val socket = Socket(InetAddress.getLoopbackAddress(), port)
    val out = DataOutputStream(socket.getOutputStream())
    out.writeUTF(id)
    out.writeLong(ProcessHandle.current().pid())
    out.writeUTF(System.getProperty("user.dir"))
    out.writeUTF(System.getenv("IJENT_CLI_FILE") ?: "")
    out.writeInt(args.size)
    args.forEach(out::writeUTF)
    val env = System.getenv()
    out.writeInt(env.size)
    env.forEach { (k, v) -> out.writeUTF(k); out.writeUTF(v) }
    out.flush()
    thread(isDaemon = true, name = "stdin") {
      val buf = ByteArray(64 * 1024)
      try {
        while (true) {
          val n = System.`in`.read(buf)
          if (n < 0) break
          synchronized(out) { out.writeByte(1); out.writeInt(n); out.write(buf, 0, n); out.flush() }
        }
        synchronized(out) { out.writeByte(0); out.flush() }
      }
      catch (_: IOException) {
      }
    }
    val input = DataInputStream(socket.getInputStream())
    while (true) {
      when (input.readByte().toInt()) {
        1 -> System.out.apply { write(ByteArray(input.readInt()).also { input.readFully(it) }); flush() }
        2 -> System.err.apply { write(ByteArray(input.readInt()).also { input.readFully(it) }); flush() }
        3 -> return input.readInt()
      }
    }
  }
}
