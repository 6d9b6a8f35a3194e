/*
 * Drives compose-service completion through a console host that prints the editor, popups and
 * hints as text, then checks that output and the resulting document text. Each test instance
 * writes a compose file and a plain YAML file into its own temporary folder, builds the host over
 * that folder, and disposes both in tearDown. run returns only what its commands printed, by
 * starting from the buffer's size before they ran. settings feeds answers to the settings page
 * through ConsoleIO before it opens. Commands depend on order: a file is opened and the caret
 * placed before anything is typed or completed.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import host.ConsoleHost
import host.HostEditor
import host.ConsoleIO
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** K1 and K2 from the console host, on a compose file and a plain YAML file in a temporary project folder. */
class ComposeServiceCompletionJobsTest {
  private val dir: Path = Files.createTempDirectory("compose-completion")
  private val buffer = ByteArrayOutputStream()
  private val host: ConsoleHost

  init {
    Files.writeString(dir.resolve("docker-compose.yml"), "services:\n  web:\n    image: busybox\n\n")
    // Same top-level key as the compose file but a different file name; K1 expects no popup,
    // inline text or hint in it.
    Files.writeString(dir.resolve("notes.yml"), "services:\n\n")
    // The host writes to the shared buffer with autoflush on, so each command's output is already
    // in the buffer when run reads it.
    host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true), unitTestMode = true)
  }

  @AfterTest
  fun tearDown() {
    // Skips dispose when the project is already disposed, so the host is not disposed a second
    // time.
    if (!host.project.isDisposed) host.dispose()
    dir.toFile().deleteRecursively()
  }

  /** Runs the commands and returns what they printed. */
  private fun run(vararg commands: String): String {
    // The buffer keeps everything printed during the test; slicing from the earlier size returns
    // only these commands' output.
    val start = buffer.size()
    commands.forEach { host.execute(it) }
    return buffer.toString().substring(start)
  }

  /**
   * Reads the document held in memory rather than the file on disk, so edits made by choose and
   * accept are seen before any save; the !! fails the test if the file is not found.
   */
  private fun text(name: String) = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!).text

  @Test
  fun `K1 service templates - popup, arrows, choose, inline text, accept, choose-from-list hint`() {
    // Types the two-space indentation of a new service key on the empty line, then asks for
    // completion, which opens the template popup with its first entry previewed inline.
    val popup = run("open docker-compose.yml", "caret 4 1", "type   ", "complete")
    assertContains(popup, "  |«postgres:\n      image: postgres:16")
    assertContains(popup, "--- popup: Add Service\n  > 1. PostgreSQL\n    2. MySQL")
    // Moving the selection down makes the inline preview follow the second entry.
    val moved = run("down")
    assertContains(moved, "  |«mysql:\n      image: mysql:8")
    assertContains(moved, "  > 2. MySQL")
    run("choose")
    // Choosing inserts the whole MySQL template, environment and ports included, at the typed
    // indentation.
    assertEquals("services:\n  web:\n    image: busybox\n  mysql:\n    image: mysql:8\n    environment:\n      MYSQL_ROOT_PASSWORD: mysql\n" +
                 "    ports:\n      - \"3306:3306\"\n", text("docker-compose.yml"))

    // A new line plus the prefix "mo" narrows the inline suggestion to mongodb without a popup.
    assertContains(run("type \\n  mo"), "  mo|«ngodb:\n      image: mongo:7")
    run("accept")
    assertTrue(text("docker-compose.yml").endsWith("\"3306:3306\"\n  mongodb:\n    image: mongo:7\n    ports:\n      - \"27017:27017\"\n"))

    // Escape closes the popup and leaves the choose-from-list hint on the line.
    assertContains(run("type \\n  ", "complete", "escape"), "  | ‹Add a service:› ‹choose from list›")
    // The hint command opens the same popup again.
    assertContains(run("hint"), "--- popup: Add Service")
    run("escape")

    // In a YAML file that is not a compose file, the same steps must show no popup, inline text or
    // hint.
    val plain = run("open notes.yml", "caret 2 1", "type   ", "complete", "type po")
    assertFalse("popup" in plain || "«" in plain || "‹" in plain, plain)
  }

  /** Opens the completion settings page and answers its fields, one line each (y/n, empty keeps). */
  private fun settings(vararg answers: String): String {
    // One answer per line with a trailing newline, so the page can read the last answer too; an
    // empty line keeps the field's current value.
    ConsoleIO.input = answers.joinToString("\n", postfix = "\n").reader().buffered()
    // Sends the page's prompts into the shared buffer so run returns them with the command's
    // output.
    ConsoleIO.out = PrintStream(buffer, true)
    return run("settings docker.compose.service.completion")
  }

  @Test
  fun `K2 settings page switches the popup and hint off and on, and the usage log records what was shown`() {
    // The recorded list is shared, so it is cleared first and the final check sees only this
    // test's events.
    EventLogGroup.recorded.clear()
    // Keeps the first two fields and turns the hint off.
    val page = settings("", "", "n")
    assertContains(page, "[x] Suggest service templates in compose files (y/n) [y]: [x] Show the template popup on basic completion (y/n) [y]: " +
                         "[x] Show the choose-from-list hint (y/n) [y]: Applied")
    val noHint = run("open docker-compose.yml", "caret 4 1", "type   ", "complete", "escape")
    assertContains(noHint, "--- popup")
    // Only the text after the last popup is searched, so nothing printed earlier in the run can
    // match.
    assertFalse("‹" in noHint.substringAfterLast("--- popup"), noHint)
    // Turns the popup off and the hint back on.
    settings("", "n", "y")
    assertFalse("popup" in run("complete"))

    settings("", "y", "")
    // Turns the popup on again, then switches template suggestions off entirely.
    settings("n", "", "")
    assertTrue(ComposeServiceCompletionSettings.getInstance().popupOnBasicCompletionEnabled)
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("docker-compose.yml"))!!
    val editor = HostEditor(host.project, file, FileDocumentManager.getInstance().getDocument(file) as DocumentImpl)
    // the popup path would stop the other contributors' items
    assertFalse(shouldShowPopupOnBasicCompletion(editor, text("docker-compose.yml").indexOf("busybox\n  ") + 10))
    // With suggestions off, neither a popup nor inline text appears.
    val off = run("complete", "type po")
    assertFalse("popup" in off || "«" in off, off)

    // Turns suggestions back on, leaving the popup and hint settings as they were.
    settings("y", "", "")
    assertContains(run("type \\n  ", "complete", "escape"), "‹choose from list›")
    // The group prefix is removed so only event names are compared, and their order matters.
    assertEquals(listOf("popup.shown", "hint.shown", "popup.shown", "hint.shown"), EventLogGroup.recorded.map { it.removePrefix("docker.compose.service.completion.") })
    // The usage command prints the recorded events under their full ids.
    assertContains(run("usage"), "docker.compose.service.completion.popup.shown")
  }
}
