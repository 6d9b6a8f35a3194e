/*
 * Runs end-to-end dev container builds on the test engine: one from a local .devcontainer folder
 * with the sources mounted, and one from a git repository cloned into a volume. Both tests connect
 * through connectWithPodmanCli and build with DevcontainerBuildingFacade using an identity path
 * mapper. They then check files written by lifecycle commands, or output from an exec. Finally
 * they delete the container, any leftover images or volumes, the agent connection and the
 * temporary directories. Each test has a limit of 180 seconds.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.auth.DockerAuthProvider
import com.intellij.docker.agent.cli.DockerCli
import com.intellij.docker.agent.cli.DockerCliFacade
import com.intellij.docker.agent.impl.DockerAgentImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.devcontainers.buildStrategy.BuildDevcontainerFromLocalDataWithMountSources
import com.intellij.docker.agent.devcontainers.buildStrategy.BuildDevcontainerFromRemoteDataWithSourcesFromGit
import com.intellij.docker.agent.devcontainers.buildStrategy.GitCloneSourcesProvider
import com.intellij.docker.agent.remote.await
import com.intellij.docker.agent.remote.execCommand
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** The engine reached with Podman's CLI as the docker CLI: it has `buildx build`, which Debian's docker client lacks. */
internal suspend fun connectWithPodmanCli(): DockerAgentImpl {
  // Delegates every facade call to TestEngine.cliFacade except docker(), which returns a LocalCli
  // running "podman" marked as a DockerCli, so host envs and general tools are unchanged.
  val facade = object : DockerCliFacade by TestEngine.cliFacade {
    override suspend fun docker(): DockerCli = object : TestEngine.LocalCli("podman"), DockerCli {}
  }
  // Same as TestEngine.connect, but with this facade, on the default socket.
  val agent = DockerAgentImpl(CoroutineScope(SupervisorJob() + Dispatchers.IO))
  agent.connect(DockerAgentConfig.Impl(TestEngine.dockerHost, null), facade, DockerAuthProvider.Creator { DockerAuthProvider.Default(facade, it) })
  return agent
}

@Timeout(180)
class DevcontainerJobsTest {
  @Test
  fun `I1 a dev container from a local Dockerfile with a local feature, mounted sources and lifecycle commands`() = runBlocking<Unit> {
    val agent = connectWithPodmanCli()
    val project = Files.createTempDirectory("devc-i1-")
    val dir = project.resolve(".devcontainer").createDirectories()
    // The RUN step writes a marker file that onCreateCommand later copies into the project, which
    // shows that the Dockerfile was built.
    dir.resolve("Dockerfile").writeText("FROM ${TestEngine.IMAGE}\nRUN echo built > /built.txt\n")
    dir.resolve("greeter").createDirectories().apply {
      // The feature declares a greeting option, and install.sh writes the GREETING variable to
      // /greeting.txt; the assertion below expects the value set in the model.
      resolve("devcontainer-feature.json").writeText("""{"id": "greeter", "options": {"greeting": {"type": "string", "default": "hello"}}}""")
      resolve("install.sh").writeText("#!/bin/sh\necho \"${'$'}GREETING\" > /greeting.txt\n")
    }
    val modelFile = dir.resolve("devcontainer.json")
    // The model contains a comment and a trailing comma, and nanoTime keeps its name unique.
    // Setting waitFor to postStartCommand means started.txt must already exist when the build
    // returns.
    modelFile.writeText("""
      {
        // comments and trailing commas are allowed
        "name": "i1-${System.nanoTime()}",
        "build": {"dockerfile": "Dockerfile"},
        "features": {"./greeter": {"greeting": "hi from the feature"}},
        "forwardPorts": [3000, "db:5432"],
        "portsAttributes": {"3000": {"label": "web"}},
        "containerEnv": {"FOLDER": "${'$'}{containerWorkspaceFolderBasename}"},
        "waitFor": "postStartCommand",
        "onCreateCommand": "cat /built.txt > created.txt",
        "postCreateCommand": ["sh", "-c", "cat /greeting.txt > greeting.txt; echo ${'$'}FOLDER > folder.txt"],
        "postStartCommand": {"a": "echo started > started.txt"},
      }
    """.trimIndent())
    // "/workspaces" is the container folder under which the project is mounted, which gives
    // /workspaces/<project folder name> below.
    val strategy = BuildDevcontainerFromLocalDataWithMountSources(agent, DevcontainerBuildStrategy.LocalBuildData(modelFile, project, true), "/workspaces")
    var devcontainer: Devcontainer? = null
    try {
      // The test's own coroutine scope is passed in, so the build's work runs under runBlocking.
      devcontainer = DevcontainerBuildingFacade.buildDevcontainer(agent, strategy, DockerAgentPathMapper { it }, this)
      assertEquals("/workspaces/${project.fileName}", devcontainer.getWorkspacePath())
      // The lifecycle commands run in the mounted workspace, so the files they write appear in the
      // local project directory.
      assertEquals("built", project.resolve("created.txt").readText().trim())
      assertEquals("hi from the feature", project.resolve("greeting.txt").readText().trim())
      // FOLDER came from ${containerWorkspaceFolderBasename}, so it equals the project folder's
      // name.
      assertEquals(project.fileName.toString(), project.resolve("folder.txt").readText().trim())
      assertEquals("started", project.resolve("started.txt").readText().trim())
      val config = devcontainer.readConfig()
      // Forwarded ports keep the model's order, and attributes attach to them by entry.
      assertEquals(listOf("3000", "db:5432"), config.forwardPorts!!.keys.toList())
      assertEquals("web", config.forwardPorts!!["3000"]!!["label"].asText())
      assertTrue(Devcontainer.asDevcontainer(devcontainer.agentContainer) is DockerDevcontainer)
    }
    finally {
      // devcontainer stays null if the build threw, so only a container that was built gets
      // deleted. Images whose tags contain "jb-devcontainer" are then force-removed one at a time,
      // and each failure is ignored.
      devcontainer?.delete()
      agent.obtainImages().getOrThrow().flatMap { it.image.repoTags.orEmpty().toList() }.filter { "jb-devcontainer" in it }
        .forEach { runCatching { agent.dockerClient.removeImageCmd(it).withForce(true).exec() } }
      agent.disconnect()
      project.toFile().deleteRecursively()
    }
  }

  @Test
  fun `I2 a dev container from the devcontainer json of a git repository cloned into a volume`() = runBlocking<Unit> {
    val agent = connectWithPodmanCli()
    // The repository sits in a named subfolder whose name forms the workspace path; the whole
    // parent temp directory is deleted at the end.
    val repo = Files.createTempDirectory("devc-i2-").resolve("sample-repo").createDirectories()
    repo.resolve("README").writeText("from git\n")
    repo.resolve(".devcontainer").createDirectories().resolve("devcontainer.json")
      .writeText("""{"image": "${TestEngine.IMAGE}", "waitFor": "postCreateCommand", "postCreateCommand": "cp README /tmp/readme-copy"}""")
    // Creates a repository with one commit on branch main, passing a throwaway identity with -c so
    // that no global git configuration is needed. Each command must exit with 0.
    for (args in listOf(listOf("init", "-q", "-b", "main"), listOf("add", "."), listOf("-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-qm", "init"))) {
      assertEquals(0, ProcessBuilder(listOf("git") + args).directory(repo.toFile()).inheritIO().start().waitFor())
    }
    // The local repository path serves as the clone source.
    val gitData = DevcontainerBuildStrategy.GitData(repo.toString(), "main")
    val strategy = BuildDevcontainerFromRemoteDataWithSourcesFromGit(agent, gitData, GitCloneSourcesProvider(agent, gitData, TestEngine.IMAGE),
                                                                     TestEngine.IMAGE, "/workspaces")
    var devcontainer: Devcontainer? = null
    try {
      devcontainer = DevcontainerBuildingFacade.buildDevcontainer(agent, strategy, DockerAgentPathMapper { it }, this)
      assertEquals("/workspaces/sample-repo", devcontainer.getWorkspacePath())
      // postCreateCommand copied README into /tmp inside the container; it is read back through an
      // exec, and first() takes its first output line.
      val copied = devcontainer.agentContainer.execCommand("cat", "/tmp/readme-copy").await()
      assertEquals("from git", copied.stdOut.first())
      // Exactly one mount must target the workspace, and it must be a named volume with the
      // sources prefix.
      val mount = devcontainer.agentContainer.callDockerJavaInspection().mounts!!.single { it.destination?.path == "/workspaces/sample-repo" }
      assertTrue(mount.name!!.startsWith("jb_devcontainer_sources_"))
    }
    finally {
      devcontainer?.delete()
      // Removes every volume with the sources prefix, not only the one this test created, ignoring
      // each failure.
      agent.obtainVolumes().getOrThrow().filter { it.volume.name.startsWith("jb_devcontainer_sources_") }
        .forEach { runCatching { agent.dockerClient.removeVolumeCmd(it.volume.name).exec() } }
      agent.disconnect()
      repo.parent.toFile().deleteRecursively()
    }
  }
}
