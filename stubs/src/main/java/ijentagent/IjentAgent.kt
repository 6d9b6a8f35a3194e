// Stand-in for the remote exec agent binary (ijent), which can't be had here: a plain JVM program that serves the
// agent's gRPC protocol (008_base/src/main/proto/ijent.proto) over its stdio or TCP and does the work on this machine.
// stubs/ijent/ijent-<os>-<arch> is the launcher that the code runs as the binary.
package ijentagent

import com.intellij.platform.ijent.impl.proto.LogLevel
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * `grpc-server [--multiple-connections] [--tcp-port N]`: serves the protocol. Without `--multiple-connections` it
 * first offers its transports on stdout ("stdio,tcp|", tcp only with a port) and reads the chosen index as one byte.
 * `print-env --print0 --h1 A --h2 B --exec-shell SHELL`: prints its environment between the two headers, then runs SHELL.
 * `external-cli-call PORT ID ARGS...`: one run of an external CLI file, served by the IDE through the agent.
 */
fun main(args: Array<String>) {
  when (args.firstOrNull()) {
    "print-env" -> printEnv(args.drop(1))
    "external-cli-call" -> exitProcess(ExternalCliCall.run(args[1].toInt(), args[2], args.drop(3)))
    else -> serve(args.drop(1))
  }
}

internal object AgentLog {
  @Volatile var global: LogLevel = LogLevel.info

  fun info(message: String) = System.err.println("[ijent] $message")
  fun debug(message: () -> String) {
    if (global != LogLevel.info) System.err.println("[ijent] ${message()}")
  }
}

private fun serve(args: List<String>) {
  val tcpPort = args.indexOf("--tcp-port").takeIf { it >= 0 }?.let { args[it + 1].toInt() }
  val exchange = "--multiple-connections" !in args
  val server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort ?: 0))
    .addService(IjentService())
    .build()
    .start()
  val stdin = System.`in`
  val stdout = System.out
  var useStdio = true
  if (exchange) {
    val protocols = listOfNotNull("stdio", "tcp".takeIf { tcpPort != null })
    stdout.write((protocols.joinToString(",") + "|").toByteArray())
    stdout.flush()
    val choice = stdin.read()
    if (choice < 0) exitProcess(0)
    useStdio = protocols[choice] == "stdio"
    AgentLog.info("transport: ${protocols[choice]}")
  }
  if (useStdio) {
    // The gRPC bytes of stdio go to the server through a loopback connection.
    val socket = Socket(InetAddress.getLoopbackAddress(), server.port)
    thread(isDaemon = true, name = "socket to stdout") { copy(socket.getInputStream(), stdout) }
    copy(stdin, socket.getOutputStream())
  }
  else {
    while (stdin.read() >= 0) Unit
  }
  // The IDE closed the agent's stdin: the session is over.
  server.shutdownNow()
  exitProcess(0)
}

private fun copy(from: InputStream, to: OutputStream) {
  val buf = ByteArray(64 * 1024)
  try {
    while (true) {
      val n = from.read(buf)
      if (n < 0) break
      to.write(buf, 0, n)
      to.flush()
    }
  }
  catch (_: java.io.IOException) {
  }
}

private fun printEnv(args: List<String>) {
  fun opt(name: String) = args[args.indexOf(name) + 1]
  val out = System.out
  out.write("\u0000${opt("--h1")}\u0000".toByteArray())
  for ((k, v) in System.getenv()) out.write("$k=$v\u0000".toByteArray())
  out.write("\u0000${opt("--h2")}\u0000".toByteArray())
  out.flush()
  val shell = args.indexOf("--exec-shell").takeIf { it >= 0 }?.let { args[it + 1] } ?: exitProcess(0)
  exitProcess(ProcessBuilder(shell).inheritIO().start().waitFor())
}
