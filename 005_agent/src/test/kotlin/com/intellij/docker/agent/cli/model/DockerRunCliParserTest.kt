/*
 * Exercises DockerRunCliParser, which turns docker run option lines into docker-java container
 * settings. The first test applies options to a real create command, creates the container on the
 * test engine, and reads it back by inspection. The other tests call parse with only an argument
 * array and check the returned command's fields, unit conversions, error wrapping, and whether a
 * parsed HostConfig can be copied into another one by HostConfigValueTransfer.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.model.ExposedPort
import com.github.dockerjava.api.model.InternetProtocol
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import com.github.dockerjava.api.model.HostConfig
import com.intellij.docker.agent.ApiTaskException
import com.intellij.docker.agent.impl.CreateContainerCmdValueTransfers
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DockerRunCliParserTest {
  /**
   * One instance is shared by every test, and each test passes a complete argument array.
   */
  private val parser = DockerRunCliParser()

  // G6: a typed `docker run` options line becomes a container on the engine.
  @Test
  fun `run options create a container on the engine`() {
    // Uses the same socket fallback as TestEngine.dockerHost.
    val config = DefaultDockerClientConfig.createDefaultConfigBuilder()
      .withDockerHost(System.getenv("DOCKER_HOST") ?: "unix:///tmp/docker-plugin-engine/podman.sock").build()
    val client = DockerClientImpl.getInstance(config, ApacheDockerHttpClient.Builder().dockerHost(config.dockerHost).build())
    val name = "g6-run-" + System.nanoTime()
    // The image and command are set before parsing, and parse adds the options onto this existing
    // command.
    val cmd = client.createContainerCmd("localhost/busybox:latest").withCmd("sleep", "60")
    // "-it" is a single grouped token carrying both the interactive and tty flags, and
    // "on-failure:3" carries the retry count after the colon.
    parser.parse(cmd, arrayOf("--name", name, "-e", "FOO=bar", "--label", "app=g6", "-p", "127.0.0.1:18080:80", "-m", "64m",
                              "--restart", "on-failure:3", "-w", "/tmp", "-u", "1000", "-it"))
    val id = cmd.exec().id
    try {
      val inspect = client.inspectContainerCmd(id).exec()
      // The engine reports container names with a leading slash.
      assertEquals("/$name", inspect.name)
      assertTrue("FOO=bar" in inspect.config.env.orEmpty())
      assertEquals("g6", inspect.config.labels?.get("app"))
      assertEquals("/tmp", inspect.config.workingDir)
      assertEquals("1000", inspect.config.user)
      assertEquals(true, inspect.config.tty)
      assertEquals(true, inspect.config.stdinOpen)
      assertEquals(64L * 1024 * 1024, inspect.hostConfig.memory)
      assertEquals("on-failure", inspect.hostConfig.restartPolicy.name)
      assertEquals(3, inspect.hostConfig.restartPolicy.maximumRetryCount)
      val binding = inspect.hostConfig.portBindings.bindings[ExposedPort.tcp(80)]!!.single()
      assertEquals("127.0.0.1" to "18080", binding.hostIp to binding.hostPortSpec)
    }
    finally {
      // Forced removal also stops the sleeping container, and it runs even when an assertion above
      // has failed.
      client.removeContainerCmd(id).withForce(true).exec()
      client.close()
    }
  }

  @Test
  fun `port specs pair ranges and take protocols`() {
    // Ranges pair up in order: host 8000-8001 maps onto container 80-81, so container 81/udp gets
    // host 8001. In "[::1]::90" the IPv6 host address is in brackets and the host port is empty.
    val cmd = parser.parse(arrayOf("-p", "8000-8001:80-81/udp", "-p", "[::1]::90", "--expose", "7000-7001"))
    val bindings = cmd.hostConfig!!.portBindings.bindings
    assertEquals("8001", bindings[ExposedPort(81, InternetProtocol.UDP)]!!.single().hostPortSpec)
    assertEquals("::1", bindings[ExposedPort.tcp(90)]!!.single().hostIp)
    // The exposed range 7000-7001 expands to one TCP port per number.
    assertEquals(listOf(ExposedPort.tcp(7000), ExposedPort.tcp(7001)), cmd.exposedPorts!!.toList())
    // Three host ports against two container ports fails, and so does an unknown protocol.
    assertFailsWith<ApiTaskException> { parser.parse(arrayOf("-p", "8000-8002:80-81")) }
    assertFailsWith<ApiTaskException> { parser.parse(arrayOf("-p", "80/icmp")) }
  }

  @Test
  fun `env file lines and bare names take local values`() {
    System.setProperty("G6_FROM_PROPERTY", "local")
    val envFile = Files.createTempFile("g6", ".env")
    try {
      // The comment line and the blank line add nothing. The bare name takes its value from the
      // local side, which here is a JVM system property.
      Files.writeString(envFile, "# comment\n\nA=1\nG6_FROM_PROPERTY\n")
      val cmd = parser.parse(arrayOf("-e", "B=2", "--env-file", envFile.toString()))
      // Values from -e come before entries from the env file.
      assertEquals(listOf("B=2", "A=1", "G6_FROM_PROPERTY=local"), cmd.env!!.toList())
    }
    finally {
      Files.delete(envFile)
      System.clearProperty("G6_FROM_PROPERTY")
    }
  }

  @Test
  fun `bad values fail as ApiTaskException naming the option`() {
    // Each line holds one value the parser must reject.
    for (line in listOf(arrayOf("--memory=12x"), arrayOf("--cpus=-1"), arrayOf("--tmpfs", "/a:b:c"), arrayOf("--sysctl", "novalue"),
                        arrayOf("--cap-add", "NOT_A_CAP"), arrayOf("--ulimit", "nofile=10:5"), arrayOf("--ipc", "bogus"),
                        arrayOf("--attach", "stdfoo"), arrayOf("--health-interval", "5x"), arrayOf("--rm=maybe"))) {
      // The joined line is used as the assertion message, so a failure names its input.
      val e = assertFailsWith<ApiTaskException>(line.joinToString(" ")) { parser.parse(line) }
      // The parser's own IllegalOptionException is kept as the cause of the ApiTaskException.
      assertIs<CliParserBase.IllegalOptionException>(e.cause)
    }
  }

  @Test
  fun `memory sizes use binary units`() {
    // Traced: "1.5g" = 1.5 × 1024³ = 1536 MiB; "2KiB" = 2048; a bare "100" is bytes; "1m30s" = 90
    // s, held in nanoseconds as 90_000_000_000.
    val cmd = parser.parse(arrayOf("-m", "1.5g", "--memory-swap=-1", "--shm-size", "2KiB", "--memory-reservation", "100",
                                   "--health-interval", "1m30s"))
    val hostConfig = cmd.hostConfig!!
    assertEquals(1536L * 1024 * 1024, hostConfig.memory)
    // -1 is kept as given, the value that means unlimited swap.
    assertEquals(-1L, hostConfig.memorySwap)
    assertEquals(2048L, hostConfig.shmSize)
    assertEquals(100L, hostConfig.memoryReservation)
    assertEquals(90_000_000_000L, cmd.healthcheck!!.interval)
  }

  @Test
  fun `unknown options are skipped, grouped flags split`() {
    // The unknown option is skipped without failing; -d turns off attaching stdout, while -it sets
    // tty.
    val cmd = parser.parse(arrayOf("--no-such-option", "-d", "-it", "--name", "n"))
    assertEquals("n", cmd.name)
    assertEquals(true, cmd.isTty)
    assertEquals(false, cmd.isAttachStdout)
    // A "-1" after --memory-swap is read as that option's value, not as a flag.
    assertEquals(-1L, parser.parse(arrayOf("--memory-swap", "-1", "-d")).hostConfig!!.memorySwap)
  }

  @Test
  fun `parsed host settings carry over to another host config`() {
    // The capability is given in lower case with its prefix; the check below only compares lists,
    // whatever form the parser stored.
    val source = parser.parse(arrayOf("-p", "9000:90", "-m", "8m", "--cap-add", "cap_net_admin", "--rm")).hostConfig!!
    val target = HostConfig()
    // The copy carries port bindings, memory, capabilities and auto-remove; --rm shows up on the
    // target as autoRemove.
    CreateContainerCmdValueTransfers.HostConfigValueTransfer().transferFromTo(source, target)
    assertEquals("9000", target.portBindings.bindings[ExposedPort.tcp(90)]!!.single().hostPortSpec)
    assertEquals(8L shl 20, target.memory)
    assertEquals(source.capAdd!!.toList(), target.capAdd!!.toList())
    assertEquals(true, target.autoRemove)
  }
}
