/*
 * Checks that the completion provider of a DockerHostPathField resolves $PROJECT_DIR$ to the
 * project folder and keeps the macro in the items it offers. A ConsoleHost rooted at a temporary
 * directory supplies the project, and it is disposed in finally even when an assertion fails.
 */
package com.intellij.docker.deployment.ui

import com.intellij.util.TextFieldCompletionProvider
import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** G1: a host path field completes paths under the project folder written with the $PROJECT_DIR$ macro. */
class DockerHostPathFieldTest {
  @Test
  fun `paths with the project macro complete from the project folder`() {
    val dir = Files.createTempDirectory("hostPath")
    Files.createDirectories(dir.resolve("sub"))
    Files.writeString(dir.resolve("sub/Dockerfile"), "FROM busybox\n")
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    try {
      val field = DockerHostPathField(null, host.project)
      // The provider is reached through the text component's client property, keyed by its class.
      val completion = field.childComponent.getClientProperty(TextFieldCompletionProvider::class.java) as TextFieldCompletionProvider
      fun items(text: String) = completion.completionItems(text, text.length).map { it.lookupString }
      // A partial segment yields the matching folder with a trailing slash; a folder path yields
      // its entries.
      assertEquals(listOf("\$PROJECT_DIR\$/sub/"), items("\$PROJECT_DIR\$/su"))
      assertEquals(listOf("\$PROJECT_DIR\$/sub/Dockerfile"), items("\$PROJECT_DIR\$/sub/"))
    }
    finally {
      host.dispose()
    }
  }
}
