package com.intellij.docker.ijent

import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.HostConfig
import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.utils.getDockerServers
import com.intellij.platform.eel.ExecuteProcessOptionsBuilder
import com.intellij.platform.eel.ReadResult
import com.intellij.platform.eel.provider.resolveEelMachine
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.platform.ijent.IjentPosixApi
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlin.io.path.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

@Timeout(120)
class ContainerMachineJobTest {
  /**
   * I4: the open-project action on a labelled container sets up its machine and opens the project path inside it (the
   * file chooser's Docker tab then lists its files; C7: so does the one choosing a folder of the container); the
   * machine's API deploys the agent into the container, runs a process there that reads a file mounted from the host,
   * and closing the session ends the agent in the container.
   * The stand-in agent is a JVM program: the container gets this machine's JDK and class path mounted read-only.
   */
  @Test
  fun `a container's machine runs a process reading a mounted file`() {
    val agent = runBlocking { TestEngine.connect() }
    val sources = Files.createTempDirectory("agent10-i4")
    Files.writeString(sources.resolve("hello.txt"), "from the host\n")
    val root = System.getProperty("project.root")
    val classPath = System.getProperty("java.class.path").split(':').joinToString(":") { Path(it).toAbsolutePath().toString() }
    val binds = listOf("/usr:/usr:ro", "/usr/lib:/lib:ro", "/usr/lib64:/lib64:ro", "/etc/java-17-openjdk:/etc/java-17-openjdk:ro", "/root:/root:ro", "$root:$root:ro", "$sources:/project")
    val name = "agent10-i4-${System.nanoTime()}"
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name).withLabels(mapOf("com.intellij.project.path" to "/project"))
      .withEnv("JAVA_HOME=${System.getProperty("java.home")}", "IJENT_AGENT_CLASSPATH=$classPath")
      .withHostConfig(HostConfig.newHostConfig().withBinds(binds.map { Bind.parse(it) }))
      .withCmd("/bin/busybox", "sh", "-c", "/bin/busybox --install -s /bin; exec sleep 600").exec().id
    agent.dockerClient.startContainerCmd(id).exec()
    System.setProperty("ijent.provided.at", Path(root, "stubs", "ijent").toString())
    System.setProperty("host.idea.community", "true")
    fun agentRunning() = agent.dockerClient.topContainerCmd(id).exec().processes.orEmpty().any { p -> p.any { "bin/java" in it } }
    try {
      EngineHost().use { h ->
        h.type("action Docker.RemoteServers.OpenProjectFromLabelPath ${h.node(name)}")
        h.await("open project", detail = { h.printed }) { "[open project]" in h.printed }
        // the file chooser's Docker tab shows the container as reachable, and its files to the project inside it
        h.type("project 2")
        val root = Regex("""(\d+)\. $name  (\S+)""").find(h.type("chooser"))
        assertEquals(true, root != null && root.groupValues[2] != "(not", h.printed)
        assertEquals("  hello.txt\n", h.type("chooser ${root!!.groupValues[1]} project"))
        // C7: "Open Project in Container…" reads the folder in its chooser of the container's files, and opens it too
        h.type("project 1")
        ConsoleIO.input = "/project\n".reader().buffered()
        h.type("action Docker.RemoteServers.OpenProjectSelectDirectory ${h.node(name)}")
        h.await("opened from the chooser", detail = { h.printed }) { h.printed.split("[open project]").size == 3 }
        assertContains(h.printed, "  project/\n")
        runBlocking {
          val server = getDockerServers().first()
          val descriptor = getContainerById(server, DockerEelPathFormat.ContainerIdentifier.Id(id.take(12)))!!.getEelDescriptor(server)
          assertEquals(true, "[open project] ${descriptor.rootPathString}/project" in h.printed, h.printed)
          val api = descriptor.toEelApi() as IjentPosixApi
          val cat = api.exec.spawnProcess(ExecuteProcessOptionsBuilder("/bin/cat").args(listOf("/project/hello.txt")).build())
          val out = ByteArrayOutputStream()
          val buf = ByteBuffer.allocate(1024)
          while (cat.stdout.receive(buf.clear()) != ReadResult.EOF) out.write(buf.array(), 0, buf.position())
          assertEquals("from the host\n", out.toString(Charsets.UTF_8) + String(buf.array(), 0, buf.position()))
          assertEquals(true, agentRunning())
          (descriptor.resolveEelMachine() as DockerEelMachine).invalidateSession()
        }
        h.await("agent ended") { !agentRunning() }
      }
    }
    finally {
      System.clearProperty("ijent.provided.at")
      System.clearProperty("host.idea.community")
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
      sources.toFile().deleteRecursively()
    }
  }
}
