/*
 * Checks the compose command-line builders, project-name resolution and the scale input check. It
 * does this both by comparing built argument lists and by running docker-compose against the test
 * engine. The run helper mirrors how built command-line data is executed: the executable, then the
 * builder's parameters, with DOCKER_HOST and the builder's environment. containersOf lists a
 * project's container states through docker ps filtered on the compose project label. The
 * end-to-end test brings a project up, reads it back through the agent's compose labels, and
 * always takes it down in finally. Each test instance gets a fresh temporary root, which is
 * deleted afterwards.
 */
package com.intellij.docker.compose

import com.intellij.docker.action.compose.ComposeScaleActionDoActionPerformedScaleNumberClosure
import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.compose.cli.DockerComposeDownCliBuilder
import com.intellij.docker.agent.compose.cli.DockerComposeUpCliBuilder
import com.intellij.docker.agent.util.CommandLineData
import com.intellij.docker.agent.util.getComposeData
import com.intellij.docker.agent.util.getEffectiveDockerComposeProjectName
import com.intellij.docker.agent.util.isComposeFilesLabelSupported
import com.intellij.docker.agent.util.resolveFiles
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectory
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ComposeCommandLineTest {
  /**
   * A new temporary folder is made for each test instance and removed in cleanUp.
   */
  private val root: Path = createTempDirectory("compose-cmd")

  @AfterTest
  fun cleanUp() {
    root.toFile().deleteRecursively()
  }

  /** Runs `<exe> <args>` the way the compose executor does: the builder's arguments and environment after the exe. */
  private fun run(exe: String, data: CommandLineData, dir: Path): Pair<Int, String> {
    // stderr is merged into stdout, so failure text appears in assertion messages.
    val builder = ProcessBuilder(listOf(exe) + data.parameters).directory(dir.toFile()).redirectErrorStream(true)
    // Set before putAll, so a DOCKER_HOST carried in the builder's environment overrides the test
    // engine's.
    builder.environment()["DOCKER_HOST"] = TestEngine.dockerHost
    builder.environment().putAll(data.getEnvVars())
    val process = builder.start()
    // The output is read to the end before waitFor, so a full pipe cannot block the process.
    val output = process.inputStream.bufferedReader().readText()
    // Fails with an IllegalStateException if the process has not exited within 120 seconds.
    check(process.waitFor(120, TimeUnit.SECONDS))
    return process.exitValue() to output
  }

  private fun containersOf(project: String, dir: Path): List<String> {
    // The {{.State}} format prints one state per container, such as "running".
    val data = CommandLineData().addParameters("ps", "-a", "--filter", "label=com.docker.compose.project=$project", "--format", "{{.State}}")
    val (code, output) = run("docker", data, dir)
    assertEquals(0, code, output)
    // Blank lines are dropped, so a project with no containers gives an empty list.
    return output.lines().filter { it.isNotBlank() }
  }

  @Test
  fun `F1 F2 F3 up scales a service of a project named after its folder, down removes it (docker-compose v1)`() {
    // A space, capital letters and a dot in the folder name exercise name normalisation, and the
    // pid keeps the folder unique.
    val dir = root.resolve("My Compose.App-${ProcessHandle.current().pid()}").createDirectory()
    val file = dir.resolve("docker-compose.yml")
    file.writeText("""
      services:
        app:
          image: ${TestEngine.IMAGE}
          command: ["sh", "-c", "trap 'exit 0' TERM; sleep 300 & wait"]
    """.trimIndent())
    // With no given name and no environment, the folder is the only source for the project name.
    val project = getEffectiveDockerComposeProjectName(null, listOf(file), null)!!
    // For example, "My Compose.App-42" gives "mycompose.app-42", and removing dots then gives
    // "mycomposeapp-42".
    assertEquals("mycompose.app-${ProcessHandle.current().pid()}".replace(".", ""), project)

    try {
      // Scaling app to 2 must yield exactly two running containers.
      val up = DockerComposeUpCliBuilder().withFiles(listOf(file)).withDetached(true).withServices("app").withServiceScaled("app", 2).build()
      val (code, output) = run("docker-compose", up, dir)
      assertEquals(0, code, output)
      assertEquals(listOf("running", "running"), containersOf(project, dir))

      // F1: the tree groups containers by what their compose labels say
      val agent = runBlocking { TestEngine.connect() }
      try {
        // Filtering on the project ignores other compose projects that may be on the same engine.
        val data = runBlocking { agent.obtainContainers().getOrThrow() }.mapNotNull { it.getComposeData() }.filter { it.project == project }
        assertEquals(listOf("app", "app"), data.map { it.service })
        assertTrue(isComposeFilesLabelSupported(data.first().version))
        // Both sides go through toRealPath, so a symlinked temporary folder still compares equal.
        assertEquals(listOf(file.toRealPath()), resolveFiles(data.first()).map { it.toRealPath() })
      }
      finally {
        agent.disconnect()
      }
    }
    finally {
      // Runs in finally so containers are removed even when an assertion above fails;
      // ImageKind.none adds no --rmi, as the last test shows.
      val down = DockerComposeDownCliBuilder().withFiles(listOf(file)).withProjectName(project)
        .withRemoveVolumes(true).withRemoveOrphans(true).withRemoveImages(DockerComposeDownCliBuilder.ImageKind.none).build()
      val (code, output) = run("docker-compose", down, dir)
      assertEquals(0, code, output)
    }
    // Checked after down, so any container left behind fails the test.
    assertEquals(emptyList(), containersOf(project, dir))
  }

  @Test
  fun `up and down options become global options, the command, its options, then the services`() {
    val up = DockerComposeUpCliBuilder()
      .withFiles(listOf(Path.of("/p/a.yml"), Path.of("/p/b.yml"))).withProjectName("demo").withEnvFiles(listOf("/p/.env.dev"))
      .withProfiles(listOf("debug")).withCompatibilityMode(true)
      .withServices("web", "db").withForcedBuild(true).withNoDeps(false).withDetached(true).withRemoveOrphans(true)
      .withTimeout("5".toIntOrNull()).withExitCodeFrom(" ").withScaledServices(mapOf("web" to 3))
      .withDockerHost("tcp://127.0.0.1:2375")
      .build()
    // Global options come first (files, project, env file, profile, compatibility), then "up" and
    // its options, then --scale, then the services. withNoDeps(false) and the blank exit-code-from
    // service add nothing.
    assertEquals(listOf("-f", "/p/a.yml", "-f", "/p/b.yml", "-p", "demo", "--env-file", "/p/.env.dev", "--profile", "debug",
                        "--compatibility", "up", "--build", "--detach", "--remove-orphans", "--timeout", "5", "--scale", "web=3",
                        "web", "db"), up.parameters)
    // The Docker host goes into the environment, not the arguments.
    assertEquals(mapOf("DOCKER_HOST" to "tcp://127.0.0.1:2375"), up.getEnvVars())

    // An empty project name adds no -p option.
    val down = { kind: DockerComposeDownCliBuilder.ImageKind ->
      DockerComposeDownCliBuilder().withProjectName("").withRemoveVolumes(true).withRemoveImages(kind).build().parameters
    }
    assertEquals(listOf("down", "--volumes", "--rmi", "local"), down(DockerComposeDownCliBuilder.ImageKind.local))
    assertEquals(listOf("down", "--volumes"), down(DockerComposeDownCliBuilder.ImageKind.none))
  }

  @Test
  fun `the project name comes from the given name, the environment, the env file, then the folder`() {
    val dir = root.resolve("Web Shop_2").createDirectory()
    val files = listOf(dir.resolve("docker-compose.yml"))
    // "Web Shop_2" is lowercased with the space removed and the underscore kept, giving
    // "webshop_2".
    assertEquals("webshop_2", getEffectiveDockerComposeProjectName(null, files, null))
    // The .env file has a comment, a key that only starts with COMPOSE_PROJECT_NAME (which must be
    // ignored), and a quoted value whose quotes are stripped.
    dir.resolve(".env").writeText("# comment\nCOMPOSE_PROJECT_NAME_X=no\nCOMPOSE_PROJECT_NAME=\"shop\"\n")
    // A blank given name and an empty environment fall through to the .env value.
    assertEquals("shop", getEffectiveDockerComposeProjectName(" ", files, emptyMap()))
    // The environment wins over .env.
    assertEquals("env", getEffectiveDockerComposeProjectName(null, files, mapOf("COMPOSE_PROJECT_NAME" to "env")))
    // A given name wins over both.
    assertEquals("given", getEffectiveDockerComposeProjectName("given", files, mapOf("COMPOSE_PROJECT_NAME" to "env")))
  }

  @Test
  fun `the scale dialog accepts only a whole number of containers`() {
    val validator = ComposeScaleActionDoActionPerformedScaleNumberClosure()
    assertTrue(validator.checkInput("0"))
    assertTrue(validator.checkInput("12"))
    // Empty, negative, fractional, space-prefixed and word inputs are all refused; each input is
    // passed as the failure message.
    listOf("", "-1", "2.5", " 3", "two").forEach { assertFalse(validator.checkInput(it), it) }
  }
}
