/*
 * Exercises the Show Files action on running containers through EngineHost's console. Each test
 * starts a busybox container with known files and points idea.scratch.path at a temporary folder,
 * where downloads land under docker/<container name>/<path in the container>. It then finds tree
 * rows and toolbar or menu entries by the numbers the host prints. The second test turns on the
 * agent-based browser through the registry and mounts this machine's JDK and class path into the
 * container. Each finally block clears the system properties, deletes the folders, force-removes
 * the container and disconnects, so a failed test leaves nothing behind.
 */
package com.intellij.docker.action.containers

import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.HostConfig
import com.intellij.docker.action.EngineHost
import com.intellij.docker.agent.TestEngine
import com.intellij.openapi.util.registry.Registry
import host.ConsoleIO
import java.nio.file.Files
import kotlin.io.path.Path
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Timeout

/**
 * Gives each test 120 seconds, which bounds every await loop inside it.
 */
@Timeout(120)
class ShowFilesJobTest {
  /** C5: the Files tab lists the container's folders; a file opens in the editor and downloads into the scratch folder. */
  @Test
  fun `browse, open and download a container's file`() {
    val agent = runBlocking { TestEngine.connect() }
    // The nanoTime suffix gives each run its own container name, which is also part of the
    // download path.
    val name = "h-files-c5-${System.nanoTime()}"
    val scratch = Files.createTempDirectory("h-files-scratch")
    System.setProperty("idea.scratch.path", scratch.toString())
    // The shell writes the file, then exec replaces it with sleep, so the container keeps running
    // for up to 600 seconds while the test works.
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name)
      .withCmd("/bin/busybox", "sh", "-c", "echo hello-files > /tmp/note.txt; exec /bin/busybox sleep 600").exec().id
    agent.dockerClient.startContainerCmd(id).exec()
    try {
      // use closes the host even when an assertion fails.
      EngineHost().use { h ->
        val node = h.node(name)
        var printed = ""
        // Repeats the action until the host stops reporting it as not available.
        h.await("show files") { "not available" !in h.type("action Docker.RemoteServers.ShowContainerFiles $node") }
        // Polls the printed tree until some line ends with "N. label" and returns N; for example,
        // a line "  4. tmp" gives 4 for "tmp". MULTILINE lets $ match at each line's end.
        fun row(label: String): Int {
          h.await(label, detail = { printed }) { Regex("""(\d+)\. $label$""", RegexOption.MULTILINE).containsMatchIn(h.type("tree").also { printed = it }) }
          // Reads the number from the last tree printed by the await, the one that matched.
          return Regex("""(\d+)\. $label$""", RegexOption.MULTILINE).find(printed)!!.groupValues[1].toInt()
        }
        // Row numbers shift when a folder expands, so each row is looked up again right before it
        // is used.
        h.type("tree expand ${row("tmp")}")
        h.type("tree select ${row("note.txt")}")
        val actions = h.type("toolbar").lines()
        // Turns a toolbar line such as "  3. Download" into "3".
        fun action(text: String) = actions.first { it.endsWith(". $text") }.trim().substringBefore('.')
        printed = h.type("toolbar ${action("View in Editor")}")
        assertContains(printed, "[editor] /tmp/note.txt")
        assertContains(printed, "hello-files")

        h.type("toolbar ${action("Download")}")
        val downloaded = scratch.resolve("docker").resolve(name).resolve("tmp/note.txt")
        // The download runs in the background, so the test polls for the file; trim drops the
        // newline that echo added.
        h.await("download", detail = { downloaded.toString() }) { Files.exists(downloaded) && downloaded.readText().trim() == "hello-files" }
      }
    }
    finally {
      System.clearProperty("idea.scratch.path")
      scratch.toFile().deleteRecursively()
      // runCatching keeps a failing removal from hiding the test's own failure.
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }

  /**
   * C5 with the agent's browser (`docker.containers.show.files.action.with.eel`): the tree lists a folder, a link is
   * not taken for a folder; a file is downloaded, renamed and deleted through the tree's context menu; a file opened
   * from it (its path a file of this machine's too), edited and saved is written back into the container, then deleted
   * from the tree: this machine's file at its path is left alone.
   * The stand-in agent is a JVM program: the container gets this machine's JDK and class path mounted read-only.
   */
  @Test
  fun `edit a container's file through its agent and write it back`() {
    val agent = runBlocking { TestEngine.connect() }
    val root = System.getProperty("project.root")
    // Class path entries are made absolute, and the project root is mounted at the same path, so
    // the entries resolve inside the container.
    val classPath = System.getProperty("java.class.path").split(':').joinToString(":") { Path(it).toAbsolutePath().toString() }
    // Read-only binds give the container this machine's JDK, libraries and project root; host
    // /usr/lib and /usr/lib64 are mounted as /lib and /lib64.
    val binds = listOf("/usr:/usr:ro", "/usr/lib:/lib:ro", "/usr/lib64:/lib64:ro", "/etc/java-17-openjdk:/etc/java-17-openjdk:ro", "/root:/root:ro", "$root:$root:ro")
    val name = "h-files-c5-eel-${System.nanoTime()}"
    val scratch = Files.createTempDirectory("h-files-scratch")
    System.setProperty("idea.scratch.path", scratch.toString())
    // The same absolute path exists on this machine with "local-copy" and in the container with
    // "container-copy", so the test can tell which file an edit or delete reaches.
    val same = Files.createTempDirectory("h-files-same")
    Files.writeString(same.resolve("same.txt"), "local-copy\n")
    val id = agent.dockerClient.createContainerCmd(TestEngine.IMAGE).withName(name)
      .withEnv("JAVA_HOME=${System.getProperty("java.home")}", "IJENT_AGENT_CLASSPATH=$classPath")
      .withHostConfig(HostConfig.newHostConfig().withBinds(binds.map { Bind.parse(it) }))
      .withCmd("/bin/busybox", "sh", "-c", "/bin/busybox --install -s /bin; mkdir -p /data/sub $same; echo hello-files > /data/note.txt; echo container-copy > $same/same.txt; ln -s /data/sub /data/link; exec sleep 600").exec().id
    agent.dockerClient.startContainerCmd(id).exec()
    // Set before the host starts and cleared in the finally block.
    System.setProperty("ijent.provided.at", Path(root, "stubs", "ijent").toString())
    try {
      EngineHost().use { h ->
        h.type("registry docker.containers.show.files.action.with.eel true")
        h.await("show files") { "not available" !in h.type("action Docker.RemoteServers.ShowContainerFiles ${h.node(name)}") }
        var printed = ""
        fun row(label: String): Int {
          // Polls for up to 60 seconds, which also covers the agent's start-up.
          h.await(label, timeoutSeconds = 60, detail = { printed }) { Regex("""(\d+)\. $label$""", RegexOption.MULTILINE).containsMatchIn(h.type("tree").also { printed = it }) }
          return Regex("""(\d+)\. $label$""", RegexOption.MULTILINE).find(printed)!!.groupValues[1].toInt()
        }
        printed = h.type("tree expand ${row("data")}")
        // Children are the lines after "data" indented by at least five spaces; the "N. " prefix
        // is stripped before comparing names in order.
        assertEquals(listOf("sub", "link", "note.txt"), printed.substringAfter(". data\n").lines().takeWhile { it.startsWith("     ") }.map { it.substringAfter(". ") }, printed)
        // With nothing selected, Rename is shown disabled and the menu prints no error.
        val unselected = h.type("tree menu")
        assertContains(unselected, "Rename… (disabled)")
        assertFalse("Error" in unselected, unselected)
        // Runs the docker CLI against the test engine named in DOCKER_HOST and returns stdout, so
        // the container's filesystem is checked apart from the IDE.
        fun exec(vararg command: String) = ProcessBuilder("docker", "exec", name, *command).apply { environment()["DOCKER_HOST"] = TestEngine.dockerHost }.start().inputStream.readBytes().toString(Charsets.UTF_8)

        h.type("tree select ${row("note.txt")}")
        val menu = h.type("tree menu").lines()
        // Menu numbers are read once, with note.txt selected, and reused for later files.
        fun entry(text: String) = menu.first { it.endsWith(". $text") }.trim().substringBefore('.')
        h.type("tree menu ${entry("Download")}")
        val downloaded = scratch.resolve("docker").resolve(name).resolve("data/note.txt")
        h.await("download", detail = { downloaded.toString() }) { Files.exists(downloaded) && downloaded.readText() == "hello-files\n" }
        // Supplies the new name that the Rename prompt reads.
        ConsoleIO.input = "renamed.txt\n".reader().buffered()
        h.type("tree menu ${entry("Rename…")}")
        // ls lists names sorted, so after the rename the expected order is link, renamed.txt, sub.
        h.await("renamed", detail = { exec("ls", "/data") }) { exec("ls", "/data") == "link\nrenamed.txt\nsub\n" }
        h.type("tree select ${row("renamed.txt")}", "tree menu ${entry("Delete")}")
        h.await("deleted", detail = { exec("ls", "/data") }) { exec("ls", "/data") == "link\nsub\n" }

        h.type("tree expand ${row("tmp")}")
        h.type("tree expand ${row(same.fileName.toString())}")
        h.type("tree open ${row("same.txt")}")
        // Opening that path must show the container's copy, not this machine's file at the same
        // path.
        h.await("editor") { "container-copy" in h.type("open $same/same.txt") }
        h.type("caret 1 1", "type edited-", "save")
        // The save must reach the container while the local file keeps "local-copy".
        h.await("written back", detail = { exec("cat", "$same/same.txt") }) { exec("cat", "$same/same.txt") == "edited-container-copy\n" }
        assertEquals("local-copy\n", Files.readString(same.resolve("same.txt")))

        h.type("tree select ${row("same.txt")}", "tree menu ${entry("Delete")}")
        // Polls until no tree line ends with "same.txt".
        h.await("opened file deleted", detail = { printed }) { !Regex("""\d+\. same\.txt$""", RegexOption.MULTILINE).containsMatchIn(h.type("tree").also { printed = it }) }
        // An empty listing shows that the delete removed the container's file.
        assertEquals("", exec("ls", "$same"))
        assertEquals("local-copy\n", Files.readString(same.resolve("same.txt")))
      }
    }
    finally {
      // Resets the console input so the Rename answer cannot leak into later tests.
      ConsoleIO.input = null
      System.clearProperty("idea.scratch.path")
      scratch.toFile().deleteRecursively()
      same.toFile().deleteRecursively()
      System.clearProperty("ijent.provided.at")
      Registry.get("docker.containers.show.files.action.with.eel").setValue(false)
      runCatching { agent.dockerClient.removeContainerCmd(id).withForce(true).exec() }
      agent.disconnect()
    }
  }
}
