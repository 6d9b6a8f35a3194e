/*
 * Drives Docker run configurations the way a console user would, then uses the engine client to
 * check the containers, images and labels that result. Host commands create the configurations,
 * edit them with one queued line per dialog field, run them, and call Services tree actions on
 * their nodes. Helpers redirect the host console to the shared output buffer and return only what
 * one batch of commands printed. Others poll a condition until a deadline and pick a node's number
 * out of the tree listing. Each test removes its containers, images and networks in finally, then
 * disconnects from the engine.
 */
package com.intellij.docker.deployment

import com.intellij.docker.agent.TestEngine
import com.intellij.docker.utils.getDockerRunConfigs
import host.ConsoleIO
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/** G1-G4 as a user does them in the console host: `new-run`, `edit-run` answered field by field, `run`, Services actions. */
@Timeout(180)
class RunConfigurationsFromHostTest {
  /** Runs host commands; dialogs they open read their answers from [answers], one line each. */
  private fun DeployTestHost.type(commands: String, vararg answers: String): String {
    // Taking the size first lets the method return only what these commands printed, not what
    // earlier calls printed.
    val start = output.size()
    ConsoleIO.out = PrintStream(output, true)
    // All answers share one reader, one per line; any that are not read are dropped when the next
    // call replaces the input.
    ConsoleIO.input = answers.joinToString("\n", postfix = "\n").reader().buffered()
    // Every line is a separate host command, so a string containing \n runs several commands in
    // order, as "details" followed by "wait 1" does.
    commands.lines().forEach { host.execute(it) }
    return output.toString().substring(start)
  }

  /**
   * Polls every 300 ms for up to 60 seconds; an exception from the condition counts as false, so
   * looking up a container that does not exist yet just retries.
   */
  private fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!runCatching(condition).getOrDefault(false)) {
      check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
      Thread.sleep(300)
    }
  }

  /**
   * Takes the number listed before the name, so "7. web" gives 7; \b keeps a name followed by more
   * word characters from matching, and a missing node throws.
   */
  private fun node(tree: String, name: String): Int = Regex("""(\d+)\. $name\b""").find(tree)!!.groupValues[1].toInt()

  @Test
  fun `an image configuration is created, checked, previewed, run, edited and redeployed from the host (G2, G4)`() {
    val engine = runBlocking { TestEngine.connect() }
    val name = "h-deploy3-img-${System.nanoTime()}"
    DeployTestHost().use { test ->
      try {
        assertContains(test.type("new-run docker-image g2"), "Added 'g2' (Docker Image) on ${test.server.name}")
        // image, name, -P, -p, entrypoint, command, mounts, env, run options (wrong, then right), attach, preview, pull
        val firstRound = arrayOf(TestEngine.IMAGE, name, "n", "n", "n", "y", "sleep 60", "n", "y", "G2=console", "y", "--memory lots", "n", "y", "y", "n")
        // Sixteen empty answers keep each value except the twelfth (index 11), which replaces the
        // rejected run options with a label.
        val secondRound = Array(16) { "" }.also { it[11] = "--label g2=yes" }
        val edited = test.type("edit-run g2", *firstRound, *secondRound)
        assertContains(edited, "Error: Illegal value 'lots' for option '--memory'")
        // The preview puts one argument per line: the default --pull=missing and -d, then the
        // typed env var, the name and the label, then the image and the command.
        assertContains(edited, "Command preview:\n  docker run\n  --pull=missing\n  -d\n  -e G2=console\n  --name $name\n  --label g2=yes\n  ${TestEngine.IMAGE}\n  sleep 60")
        assertContains(edited, "Applied")

        test.type("run g2")
        // inspect throws until the container exists, which waitUntil treats as not yet.
        waitUntil("the deployment") { engine.dockerClient.inspectContainerCmd(name).exec().state.running == true }
        val inspected = engine.dockerClient.inspectContainerCmd(name).exec()
        assertTrue(inspected.state.running == true)
        assertContains(inspected.config.env.orEmpty().toList(), "G2=console")
        assertEquals("yes", inspected.config.labels?.get("g2"))

        // G4: the deployed container's Services node edits its configuration and recreates the container
        waitUntil("the container in the Services tree") { Regex("""\d+\. $name\b""").containsMatchIn(test.type("services")) }
        val container = node(test.type("services"), name)
        // Sixteen empty answers accept the editor as it stands.
        val edit = test.type("action Docker.RemoteServers.EditDeploymentConfiguration $container", *Array(16) { "" })
        assertContains(edit, "== Edit Deployment Configuration: g2")
        assertContains(edit, "Applied")
        engine.dockerClient.stopContainerCmd(name).withTimeout(0).exec()
        // Node numbers are read afresh on each try, and the action is retried while the host
        // reports it hidden or disabled.
        waitUntil("the Redeploy action") { "hidden or disabled" !in test.type("action Docker.RemoteServers.Redeploy ${node(test.type("services"), name)}") }
        // A new id under the same name shows that the container was recreated, not just restarted.
        waitUntil("the recreated container") { engine.dockerClient.inspectContainerCmd(name).exec().let { it.id != inspected.id && it.state.running == true } }
      }
      finally {
        runCatching { engine.dockerClient.removeContainerCmd(name).withForce(true).exec() }
        runBlocking { engine.disconnect() }
      }
    }
  }

  @Test
  fun `a Dockerfile configuration checks its build options and builds and runs from the host (G1)`() {
    val engine = runBlocking { TestEngine.connect() }
    val name = "h-deploy3-file-${System.nanoTime()}"
    val tag = "localhost/h-deploy3-built:${System.nanoTime()}"
    DeployTestHost().use { test ->
      try {
        Files.writeString(test.dir.resolve("Dockerfile"), "FROM ${TestEngine.IMAGE}\nARG GREETING\nRUN echo ${'$'}GREETING > /greeting\nCMD [\"sleep\", \"60\"]\n")
        test.type("new-run dockerfile g1")
        // Dockerfile (first found), context folder, tag, build args, build options (wrong, then right), run group with
        // the container name, the container's options (none), preview
        val firstRound = arrayOf("1", "n", tag, "y", "GREETING=built", "y", "--label g1=yes --bogus-build", "", "", name) + Array(8) { "n" } + arrayOf("y", "y")
        // The seventh answer (index 6) replaces the build options, leaving out the --bogus-build
        // that got the first round rejected.
        val secondRound = Array(20) { "" }.also { it[6] = "--label g1=yes" }
        val edited = test.type("edit-run g1", *firstRound, *secondRound)
        assertContains(edited, "Error: Unrecognized option: --bogus-build")
        // The preview builds with -f Dockerfile, the tag, the build arg and the label in context
        // ".", then runs the built tag under the chosen name.
        assertContains(edited, "  docker build\n  -f\n  Dockerfile\n  -t\n  $tag\n  --build-arg\n  GREETING=built\n  --label g1=yes\n  .\n  && docker run\n  -d\n  --name $name\n  $tag")

        test.type("run g1")
        waitUntil("the deployment") { engine.dockerClient.inspectContainerCmd(name).exec().state.running == true }
        assertEquals("yes", engine.dockerClient.inspectImageCmd(tag).exec().config?.labels?.get("g1"))
        // findContainer is a suspend call, hence runBlocking; cat reads what the RUN step wrote
        // from the build arg.
        val greeting = runBlocking { engine.findContainer(name).getOrThrow() }.captureExecOutput(arrayOf("cat", "/greeting"), false).get()
        assertEquals("built", greeting.decodeToString().trim())
      }
      finally {
        runCatching { engine.dockerClient.removeContainerCmd(name).withForce(true).exec() }
        runCatching { engine.dockerClient.removeImageCmd(tag).withForce(true).exec() }
        runBlocking { engine.disconnect() }
      }
    }
  }

  @Test
  fun `a compose configuration ups the chosen service of its project from the host (G3)`() {
    val engine = runBlocking { TestEngine.connect() }
    val project = "h-deploy3-${System.nanoTime()}"
    DeployTestHost().use { test ->
      try {
        val file = test.dir.resolve("docker-compose.yml")
        Files.writeString(file, "services:\n  web:\n    image: ${TestEngine.IMAGE}\n    command: [\"sleep\", \"60\"]\n" +
                                "  other:\n    image: ${TestEngine.IMAGE}\n    command: [\"sleep\", \"60\"]\n")
        test.type("new-run docker-compose.yml g3")
        // files, project name (wrong, then right), profiles, env, env files, compatibility, three down options, the up group
        // with its services
        val firstRound = arrayOf(file.toString(), "y", "not valid!", "n", "n", "n", "n", "n", "n", "n", "y", "web") + Array(12) { "n" }
        // The first round's "not valid!" is rejected as a project name; the second round keeps
        // every field but the third (index 2), which supplies the unique project name.
        val secondRound = Array(24) { "" }.also { it[2] = project }
        val edited = test.type("edit-run g3", *firstRound, *secondRound)
        assertContains(edited, "not valid!")
        assertContains(edited, "Applied")

        test.type("run g3")
        // Compose labels each container with its project and service, so these labels identify
        // what the up created; other must have no container.
        val containers = { engine.dockerClient.listContainersCmd().withShowAll(true).withLabelFilter(mapOf("com.docker.compose.project" to project)).exec() }
        waitUntil("the web service") { containers().any { it.labels["com.docker.compose.service"] == "web" && it.state == "running" } }
        assertTrue(containers().none { it.labels["com.docker.compose.service"] == "other" })
      }
      finally {
        engine.dockerClient.listContainersCmd().withShowAll(true).withLabelFilter(mapOf("com.docker.compose.project" to project)).exec()
          .forEach { runCatching { engine.dockerClient.removeContainerCmd(it.id).withForce(true).exec() } }
        // Compose names the project's network <project>_default.
        runCatching { engine.dockerClient.removeNetworkCmd("${project}_default").exec() }
        runBlocking { engine.disconnect() }
      }
    }
  }

  @Test
  fun `an env var added on the dashboard of a container an image configuration deployed reaches the configuration (C6)`() {
    val engine = runBlocking { TestEngine.connect() }
    val configuration = "c6-${System.nanoTime()}"
    DeployTestHost().use { test ->
      // without a container name the container is labelled with the project and the configuration
      val labelled = {
        engine.dockerClient.listContainersCmd().withShowAll(true)
          .withLabelFilter(mapOf("com.intellij.docker.source.run.configuration" to "${test.project.name}|$configuration")).exec()
      }
      // With no container name, the container can only be found through the label that joins the
      // project name and the configuration name with |.
      try {
        test.type("new-run docker-image $configuration")
        // image, no name, -P, -p, entrypoint, command, mounts, env, run options, attach, then the defaults
        test.type("edit-run $configuration", TestEngine.IMAGE, "", "n", "n", "n", "y", "sleep 60", "n", "y", "A=1", "n", "n", "", "", "")
        test.type("run $configuration")
        // single also fails while more than one labelled container exists.
        waitUntil("the deployed container") { labelled().single().state == "running" }
        val deployed = labelled().single()
        // The engine reports names with a leading slash, which is removed so the name can be
        // matched in the Services tree.
        val name = deployed.names.single().removePrefix("/")
        waitUntil("its node") { Regex("""\d+\. $name\b""").containsMatchIn(test.type("services")) }
        test.type("details ${node(test.type("services"), name)}\nwait 1")
        // The dashboard prints a variable's name on one line and " = value" on the next, so the
        // A=1 from the editor shows as "A\n = 1".
        waitUntil("its dashboard") { "A\n = 1" in test.type("details ${node(test.type("services"), name)} Dashboard") }
        // Add is answered with name B and value 2; the container is then expected to be recreated
        // with a new id.
        test.type("press ${node(test.type("services"), name)} Add", "B", "2")
        waitUntil("the recreated container") { labelled().single().id != deployed.id }
        val settings = test.project.getDockerRunConfigs().single { it.config.name == configuration }
        // The order is checked too: the var added on the dashboard must follow the one from the
        // editor.
        waitUntil("the configuration's env vars") { settings.deploymentConfiguration.envVars.map { "${it.name}=${it.value}" } == listOf("A=1", "B=2") }
      }
      finally {
        labelled().forEach { runCatching { engine.dockerClient.removeContainerCmd(it.id).withForce(true).exec() } }
        runBlocking { engine.disconnect() }
      }
    }
  }
}
