/*
 * Compares two ways of reading a compose file: PureDockerComposeConfigurationParser reads the YAML
 * itself, while ToolBasedDockerComposeConfigurationParser runs the docker-compose executable
 * through TestEngine.LocalCli. Each test writes its files into a temporary directory that is
 * removed after the test. The shared compose text contains a ${TAG} variable, environments in both
 * list and map form, and a service limited to a profile.
 */
package com.intellij.docker.agent.compose

import com.intellij.docker.agent.TestEngine
import com.intellij.docker.agent.compose.beans.DockerComposeVersion
import com.intellij.docker.agent.compose.parser.PureDockerComposeConfigurationParser
import com.intellij.docker.agent.compose.parser.ToolBasedDockerComposeConfigurationParser
import com.intellij.docker.agent.util.Version
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class ComposeParsingTest {
  /**
   * JUnit creates a new instance for each test method, so every test gets its own fresh directory.
   */
  private val dir: Path = createTempDirectory("agent-compose")

  /**
   * trimIndent strips the common indentation of the raw strings so that the YAML nests correctly.
   */
  private fun file(name: String, text: String): String = dir.resolve(name).also { it.writeText(text.trimIndent()) }.toString()

  /**
   * ${'$'} writes a literal dollar sign into the raw string, so the file holds ${TAG} for the
   * parsers to resolve or keep.
   */
  private val compose = """
    version: "3.8"
    services:
      web:
        image: "localhost/busybox:${'$'}{TAG}"
        environment:
          - A=1
          - B=two=2
        ports: ["8080:80"]
        depends_on: [db]
      db:
        image: localhost/busybox:latest
        profiles: [debug]
        environment:
          X: y
    """

  @AfterTest
  fun cleanUp() {
    dir.toFile().deleteRecursively()
  }

  @Test
  fun `the pure parser reads services in both list and map forms, and the file's version`() {
    val path = file("docker-compose.yml", compose)
    val parser = PureDockerComposeConfigurationParser()
    val bean = parser.parseBean(path)
    assertEquals(listOf("web", "db"), bean.services.keys.toList())
    val web = bean.services["web"]!!
    // The pure parser leaves the variable unexpanded.
    assertEquals("localhost/busybox:\${TAG}", web.image)
    // Only the first "=" splits a list entry, so B keeps "two=2".
    assertEquals(mapOf("A" to "1", "B" to "two=2"), web.environmentMap)
    assertEquals(listOf("db"), web.dependencies)
    assertEquals(mapOf("X" to "y"), bean.services["db"]!!.environmentMap)
    assertEquals(DockerComposeVersion(Version(3, 8, 0)), parser.parseVersion(path))
    // A file without a version gets SPECIFICATION, and an unparsable version fails with
    // IOException.
    assertEquals(DockerComposeVersion.SPECIFICATION, parser.parseVersion(file("spec.yml", "services: {}")))
    assertFailsWith<IOException> { parser.parseVersion(file("bad.yml", "version: next\nservices: {}")) }
  }

  @Test
  fun `the compose CLI resolves variables from env files and enables every profile`() = runBlocking<Unit> {
    val path = file("docker-compose.yml", compose)
    val env = file("test.env", "TAG=1.2")
    val parser = ToolBasedDockerComposeConfigurationParser(TestEngine.LocalCli("docker-compose"))
    // The env file supplies TAG=1.2, which resolves the image below; the db service appears even
    // though its profile is never selected.
    val bean = parser.parse(listOf(path), listOf(env))!!
    assertEquals(setOf("web", "db"), bean.services.keys)
    assertEquals("localhost/busybox:1.2", bean.services["web"]!!.image)
    assertEquals(mapOf("A" to "1", "B" to "two=2"), bean.services["web"]!!.environmentMap)

    val broken = file("broken.yml", "services:\n  web: [1, 2]\n")
    // A service written as a list is rejected by the tool, and the rejection surfaces as
    // IOException.
    assertFailsWith<IOException> { parser.parseBean(listOf(broken)) }
  }
}
