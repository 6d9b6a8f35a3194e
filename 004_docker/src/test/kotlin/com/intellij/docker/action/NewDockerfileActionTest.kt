/*
 * Drives a console host with scripted input that runs New Dockerfile twice, once at the project
 * root and once on a subfolder. Each test checks the file that was written and that the second run
 * is refused. The host is disposed in finally, so a failed assertion still releases it.
 */
package com.intellij.docker.action

import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** G10: New Dockerfile from the host (Services context or a project folder) creates the Dockerfile from its template, then hides itself in that folder. */
class NewDockerfileActionTest {
  @Test
  fun `new Dockerfile is created from the template once per folder`() {
    val dir = Files.createTempDirectory("newDockerfile")
    val buffer = ByteArrayOutputStream()
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true), unitTestMode = true)
    try {
      // The second run finds the Dockerfile already present, so the host prints that the action is
      // not available.
      host.run("action NewDockerfile\naction NewDockerfile\nquit\n".reader().buffered())
      // The created file must match the bundled internal template's text exactly.
      val template = javaClass.classLoader.getResource("fileTemplates/internal/Dockerfile.ft")!!.readText()
      assertEquals(template, dir.resolve("Dockerfile").readText())
      val text = buffer.toString()
      assertTrue("Action NewDockerfile is not available here" in text, text)
    }
    finally {
      host.dispose()
    }
  }

  @Test
  fun `new Dockerfile is created in the folder chosen in the project view`() {
    val dir = Files.createTempDirectory("newDockerfile")
    Files.createDirectory(dir.resolve("web"))
    val buffer = ByteArrayOutputStream()
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true), unitTestMode = true)
    try {
      // file-action runs the action with the web folder as the project-view selection.
      host.run("file-action web NewDockerfile\nfile-action web NewDockerfile\nquit\n".reader().buffered())
      assertTrue(Files.exists(dir.resolve("web/Dockerfile")))
      // The root must stay without a Dockerfile: the action wrote only into the chosen folder.
      assertTrue(Files.notExists(dir.resolve("Dockerfile")))
      assertTrue("Action NewDockerfile is not available here" in buffer.toString(), buffer.toString())
    }
    finally {
      host.dispose()
    }
  }
}
