/*
 * Checks that typed docker build options are turned into docker-java BuildImageCmd settings, and
 * that the validator normalizes good options and rejects bad ones. The build command is given an
 * executor that throws, so nothing is sent to an engine and only the recorded settings are read.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.core.command.BuildImageCmdImpl
import org.apache.commons.cli.ParseException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DockerBuildCliParserTest {
  // G6: typed `docker build` options become the settings of a build command.
  @Test
  fun `build options fill a BuildImageCmd`() {
    // The lambda is the command's executor; it throws because the test only reads settings and
    // never runs the command.
    val cmd = BuildImageCmdImpl { _, _ -> throw UnsupportedOperationException() }
    DockerBuildCliParser().parse(cmd, arrayOf("--no-cache", "--pull=false", "--build-arg", "A=1", "--label", "x=y", "-m", "1g",
                                              "--shm-size", "64m", "--target", "base", "--cache-from", "a,,b", "--network", "host", "-q"))
    assertEquals(true, cmd.hasNoCacheEnabled())
    assertEquals(false, cmd.hasPullEnabled())
    assertEquals(true, cmd.isQuiet)
    assertEquals(mapOf("A" to "1"), cmd.buildArgs)
    assertEquals(mapOf("x" to "y"), cmd.labels)
    // "-m 1g" is a binary gigabyte: 1 shl 30 = 1073741824 bytes. Below, "64m" is 64 shl 20.
    assertEquals(1L shl 30, cmd.memory)
    assertEquals(64L shl 20, cmd.shmsize)
    assertEquals("base", cmd.target)
    // The empty item between the two commas of "a,,b" is dropped.
    assertEquals(setOf("a", "b"), cmd.cacheFrom)
    assertEquals("host", cmd.networkMode)
  }

  @Test
  fun `options docker-java lacks are refused when given`() {
    assertFailsWith<UnsupportedOperationException> {
      DockerBuildCliParser().parse(BuildImageCmdImpl { _, _ -> throw UnsupportedOperationException() }, arrayOf("--secret", "id=x"))
    }
  }

  @Test
  fun `validator normalizes options and reports bad ones`() {
    val validator = DockerBuildCliValidator()
    // The result maps each long option name to string values: "-m 1k" is stored under "memory" as
    // "1024", a bare flag as "true", and a comma list is split into its items.
    val line = validator.tryValidateCliOptions(arrayOf("-m", "1k", "--rm", "--cache-from=a,b", "--allow", "NETWORK.HOST"))
    assertEquals(mapOf("memory" to listOf("1024"), "rm" to listOf("true"), "cache-from" to listOf("a", "b"),
                       "allow" to listOf("NETWORK.HOST")), line.options)
    assertFailsWith<ParseException> { validator.tryValidateCliOptions(arrayOf("--allow", "device")) }
    assertFailsWith<ParseException> { validator.tryValidateCliOptions(arrayOf("--no-such-option")) }
    // A positional argument such as a context directory is refused by the validator.
    assertFailsWith<ParseException> { validator.tryValidateCliOptions(arrayOf("--rm", "context-dir")) }
    // A value that is not a size fails with the parser's own exception type, not the commons-cli
    // one.
    assertFailsWith<CliParserBase.IllegalOptionException> { validator.tryValidateCliOptions(arrayOf("--shm-size", "lots")) }
  }
}
