/*
 * Supplies the shared fixture for tests that talk to a real container engine: socket addresses,
 * image and registry names, a CLI that runs tools as child processes, a facade that hands that CLI
 * out, and a helper that connects a DockerAgentImpl. LocalCli starts each tool with DOCKER_HOST
 * and CONTAINER_HOST pointing at the test socket. It feeds stderr and stdout lines to the caller's
 * callbacks and completes a deferred result from the exit code. connect wires cliFacade into a new
 * agent. awaitEventStream is meant to be called after an event listener is attached and before any
 * assertion on events.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.cli.AsyncCliProcess
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.impl.DockerAgentImpl
import java.io.File
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The engine the tests run against (.ci/engine), its image and its loopback registry. */
object TestEngine {
  /**
   * Falls back to the engine socket under /tmp when DOCKER_HOST is unset, and every other address
   * here is derived from this value.
   */
  val dockerHost: String = System.getenv("DOCKER_HOST") ?: "unix:///tmp/docker-plugin-engine/podman.sock"
  /** Debian's Docker Engine 20.10 (API 1.41), started by .ci/engine in the same engine folder, with [IMAGE] loaded. */
  val dockerdHost: String = dockerHost.substringBeforeLast('/') + "/dockerd/docker.sock"
  const val IMAGE = "localhost/busybox:latest"
  const val REGISTRY = "127.0.0.1:5000"

  /** Runs tools as local processes, the way the host's CLI executor does. */
  open class LocalCli(exePath: String) : Cli.Base(exePath, mapOf("DOCKER_HOST" to dockerHost, "CONTAINER_HOST" to dockerHost)) {
    /**
     * Starts the tool and returns at once; the exit code reaches handleTerminated and
     * resultProducer only after both output streams have been drained.
     */
    override suspend fun <T> doExecAsync(
      args: List<String>, envs: Map<String, String>, handleError: (String) -> Unit, handleOutput: (String) -> Unit,
      handleTerminated: (Int) -> Unit, workDirectory: String?, inputFile: Path?, pty: Cli.PtyOptions?, resultProducer: (Int) -> T,
    ): AsyncCliProcess<T> {
      // The executable comes first, followed by the args as given, with no shell in between, so
      // arguments need no quoting.
      val builder = ProcessBuilder(listOf(exePath) + args)
      // Adds envs on top of the environment inherited from the test JVM, replacing entries with
      // the same name.
      builder.environment().putAll(envs)
      workDirectory?.let { builder.directory(File(it)) }
      inputFile?.let { builder.redirectInput(it.toFile()) }
      val process = builder.start()
      val result = CompletableDeferred<T>()
      // stderr gets its own thread so that a full error pipe cannot stall the process while stdout
      // is read; forEachLine strips line ends, so each line is passed on with its newline
      // restored.
      val err = thread { process.errorStream.bufferedReader().forEachLine { handleError(it + "\n") } }
      thread {
        process.inputStream.bufferedReader().forEachLine { handleOutput(it + "\n") }
        // Joining the error reader before waitFor ensures every stderr line has reached
        // handleError before handleTerminated runs.
        err.join()
        val code = process.waitFor()
        handleTerminated(code)
        result.complete(resultProducer(code))
      }
      // Callers can reach the raw Process through this object, while await suspends until the
      // reader thread completes the result.
      return object : AsyncCliProcess<T> {
        override val process: Process = process
        override suspend fun await(): T = result.await()
      }
    }

    /**
     * Passes the same arguments straight to execAsync and adds no output handlers of its own.
     */
    override suspend fun <T> execAsyncRaw(
      args: List<String>, envs: Map<String, String>, workDirectory: String?, inputFile: Path?, pty: Cli.PtyOptions?, resultProducer: (Int) -> T,
    ): AsyncCliProcess<T> = execAsync(args, envs, workDirectory = workDirectory, inputFile = inputFile, pty = pty, resultProducer = resultProducer)

    /**
     * Tools run on this machine, so a path string maps directly to a local Path.
     */
    override suspend fun getPath(path: String): Path = Path.of(path)
  }

  class LocalDockerCli : LocalCli("docker"), DockerCli

  /**
   * Each docker() call builds a new LocalDockerCli on the "docker" executable, and the host envs
   * are this JVM's own environment.
   */
  val cliFacade = object : DockerCliFacade {
    override suspend fun docker(): DockerCli = LocalDockerCli()
    override fun general(exePath: String): Cli = LocalCli(exePath)
    override suspend fun fetchHostEnvs(): Map<String, String> = System.getenv()
  }

  /**
   * The event stream opens asynchronously when a listener is attached: waits until it delivers,
   * using throw-away volumes as probes.
   */
  suspend fun awaitEventStream(agent: DockerAgent, events: List<com.intellij.docker.agent.events.DockerEvent>) =
    kotlinx.coroutines.withTimeout(20_000) {
      // Each round creates and removes a volume under a fresh name, then polls for up to 20 × 50
      // ms = 1 s for an event carrying that name before probing again. The whole wait fails with a
      // timeout after 20 s.
      while (true) {
        val probe = "agent-test-probe-${System.nanoTime()}"
        agent.dockerClient.createVolumeCmd().withName(probe).exec()
        agent.dockerClient.removeVolumeCmd(probe).exec()
        // return@withTimeout leaves the whole while loop, not just this repeat.
        repeat(20) { if (events.any { it.elementId == probe }) return@withTimeout; kotlinx.coroutines.delay(50) }
      }
    }

  /**
   * A SupervisorJob keeps one failing child coroutine from cancelling the others in the agent's
   * scope.
   */
  suspend fun connect(host: String = dockerHost): DockerAgentImpl {
    val agent = DockerAgentImpl(CoroutineScope(SupervisorJob() + Dispatchers.IO))
    // A new auth provider is created on request, built on the same cliFacade.
    agent.connect(DockerAgentConfig.Impl(host, null), cliFacade, DockerAuthProvider.Creator { DockerAuthProvider.Default(cliFacade, it) })
    return agent
  }
}
