/*
 * A test fixture that starts the agent binary as a local process and opens an IJent session to it
 * through GrpcIjentSessionProvider. Agent bundles the process, session, coroutine scope and the
 * agent's stderr lines. Tests call Agent.start and close the result; closing ends the session,
 * cancels the scope and kills the process, in that order. readText drains a receive channel to EOF
 * and decodes it as UTF-8.
 */
package com.intellij.platform.ijent.impl.base

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.channels.EelReceiveChannel
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.bundledBinaries.ProductionIjentExecFileProvider
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionProcessMediator
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.file.Path
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

internal object TestDescriptor : EelDescriptor {
  override val osFamily: EelOsFamily = EelOsFamily.Posix
}

/** The stand-in agent, found and started as the host starts the binary, with a session through the project's client. */
internal class Agent(val process: Process, val session: IjentSession, private val scope: CoroutineScope, val stderrLines: List<String>) : AutoCloseable {
  /**
   * Resolved on each access, always against the Posix TestDescriptor.
   */
  val api: IjentPosixApi get() = (session as IjentSession.Posix).getIjentInstance(TestDescriptor)

  override fun close() {
    session.close()
    scope.cancel()
    process.destroyForcibly().waitFor()
  }

  companion object {
    suspend fun binary(): Path {
      // The property is set only for this lookup and cleared in finally, so it doesn't outlive the
      // call.
      System.setProperty("ijent.provided.at", Path.of(System.getProperty("project.root"), "stubs", "ijent").toString())
      try {
        return ProductionIjentExecFileProvider().getIjentBinary(LocalEelDescriptor.platform)
      }
      finally {
        System.clearProperty("ijent.provided.at")
      }
    }

    /** Starts the agent and connects; [stderr] gets the agent's log lines. */
    fun start(
      args: List<String> = listOf("grpc-server"),
      env: Map<String, String> = emptyMap(),
      strategy: IjentConnectionStrategy = IjentConnectionStrategy.Default,
      stderr: MutableList<String> = Collections.synchronizedList(ArrayList()),
    ): Agent = runBlocking {
      val binary = binary()
      val process = ProcessBuilder(listOf(binary.toString()) + args)
        .apply { environment()["IJENT_AGENT_CLASSPATH"] = System.getProperty("java.class.path"); environment().putAll(env) }
        .start()
      // Stderr is drained on a daemon thread so a full pipe doesn't stall the agent, and each line
      // is kept for assertions.
      thread(isDaemon = true) { process.errorStream.bufferedReader().forEachLine { stderr += it } }
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      try {
        val mediator = IjentSessionProcessMediator.create(scope, process)
        // A hung handshake fails the start after 30 seconds instead of blocking the test.
        val session = withTimeout(30.seconds) {
          GrpcIjentSessionProvider().connect(IjentConnectionContext(LocalEelDescriptor.platform, binary.toString(), mediator, strategy))
        }
        Agent(process, session, scope, stderr)
      }
      catch (e: Throwable) {
        // No Agent exists yet to close these, so the scope and process are torn down here before
        // rethrowing.
        scope.cancel()
        process.destroyForcibly().waitFor()
        throw e
      }
    }
  }
}

internal suspend fun EelReceiveChannel.readText(): String {
  val out = ByteArrayOutputStream()
  val buf = ByteBuffer.allocate(8192)
  while (true) {
    buf.clear()
    val eof = receive(buf) == ReadResult.EOF
    // position is the count of bytes just received; they are written even on the EOF read, which
    // may still carry data.
    out.write(buf.array(), 0, buf.position())
    if (eof) break
  }
  return out.toString(Charsets.UTF_8)
}
