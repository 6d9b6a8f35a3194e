package com.intellij.clouds.docker.gateway

import com.github.dockerjava.api.model.Container
import com.intellij.docker.DockerCloudType
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.remoteServer.configuration.RemoteServersManager
import host.ConsoleHost
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking

/**
 * The console host on the project folder [dir] with a connection "Engine" to the test engine whose docker CLI is
 * Podman's (image builds need `buildx build`). Closing it removes the dev containers made for [dir] and the images
 * built for them (the base image stays), the host and the folder.
 */
class DevcontainerHost(val dir: Path, unitTestMode: Boolean = true) : AutoCloseable {
  val buffer = ByteArrayOutputStream()
  val agent = runBlocking { TestEngine.connect() }
  val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true).also { ConsoleIO.out = it }, unitTestMode)

  init {
    val manager = RemoteServersManager.getInstance()
    manager.addServer(manager.createServer(DockerCloudType.getInstance(), "Engine").also {
      it.configuration.apiUrl = TestEngine.dockerHost
      it.configuration.autoDetectExePaths = false
      it.configuration.dockerExePath = "podman"
    })
  }

  companion object {
    /** A devcontainer.json [name] in [dir] whose image has a backend installed where the downloader unpacks them (IU-243.1). */
    fun writeWithBackend(dir: Path, name: String) {
      dir.resolve(".devcontainer").createDirectories().apply {
        resolve("Dockerfile").writeText("FROM ${TestEngine.IMAGE}\nRUN mkdir -p /tmp/devcontainer-backends/IU-243.1 && " +
                                        "echo '{\"productCode\": \"IU\", \"buildNumber\": \"243.1\"}' > /tmp/devcontainer-backends/IU-243.1/product-info.json\n")
        resolve("devcontainer.json").writeText("""{"name": "$name", "build": {"dockerfile": "Dockerfile"}}""")
      }
    }

    /**
     * devcontainer.json members that let the stand-in agent run in the container (its image with busybox's tools
     * installed): this machine's JDK and class path, mounted read-only.
     */
    fun agentConfig(): String {
      val root = System.getProperty("project.root")
      val classPath = System.getProperty("java.class.path").split(':').joinToString(":") { Path.of(it).toAbsolutePath().toString() }
      val mounts = listOf("/usr" to "/usr", "/usr/lib" to "/lib", "/usr/lib64" to "/lib64", "/etc/java-17-openjdk" to "/etc/java-17-openjdk", "/root" to "/root", root to root)
        .joinToString(", ") { (from, to) -> "\"source=$from,target=$to,type=bind,readonly\"" }
      return """"containerEnv": {"JAVA_HOME": "${System.getProperty("java.home")}", "IJENT_AGENT_CLASSPATH": "$classPath"}, "mounts": [$mounts]"""
    }
  }

  /** The dev containers whose workspace is this folder's. */
  fun containers(): List<Container> = agent.dockerClient.listContainersCmd().withShowAll(true)
    .withLabelFilter(mapOf(Devcontainer.WORKSPACE_PATH_LABEL to "/workspaces/${dir.fileName}")).exec()

  override fun close() {
    containers().forEach {
      runCatching { agent.dockerClient.removeContainerCmd(it.id).withForce(true).exec() }
      // its own tag, then the image built for it (not forced: the base image stays)
      it.image?.takeIf { image -> "jb-devcontainer" in image }?.let { image -> runCatching { agent.dockerClient.removeImageCmd(image).exec() } }
      it.imageId?.let { id -> runCatching { agent.dockerClient.removeImageCmd(id).exec() } }
    }
    ConsoleIO.input = null
    ConsoleIO.out = System.out
    if (!host.project.isDisposed) host.dispose()
    runBlocking { agent.disconnect() }
    dir.toFile().deleteRecursively()
  }
}
