/*
 * Tests the compose service completion engine: where a service may be inserted, the text of the
 * inserted block and of the inline completion, and which templates a typed prefix matches.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.clouds.docker.compose.frontend.services.completion.ComposeServiceCompletionEngine.InsertionContext
import com.intellij.clouds.docker.compose.frontend.services.completion.ComposeServiceCompletionEngine.ServiceTemplate
import com.intellij.openapi.editor.impl.DocumentImpl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ComposeServiceCompletionEngineTest {
  /** The insertion context at the '|' of the text. */
  private fun context(text: String) =
    ComposeServiceCompletionEngine.findDocumentInsertionContext(DocumentImpl(text.replace("|", "")), text.indexOf('|'))

  @Test
  fun `a service goes only on a two-space line directly under services with nothing after the caret`() {
    // 'services:\n' is ten characters, so offset 10 is the start of the caret's line, and 14 is
    // the caret once '|' is removed; the indent is two spaces and the typed prefix is 'po'.
    assertEquals(InsertionContext(10, 14, "  ", "po"), context("services:\n  po|"))
    // Service bodies, comment lines and blank lines between the caret and services: don't stop the
    // context from being found.
    assertNotNull(context("services:\n  web:\n    image: x\n  # note\n\n  |"))
    assertNull(context("volumes:\n  |"), "another top-level block")
    assertNull(context("services:\nvolumes:\n  |"), "the nearest parent decides")
    assertNull(context("services:\n  web:\n    |"), "deeper than a service name")
    assertNull(context("services:\n |"), "one space")
    assertNull(context("services:\n  po|x"), "text after the caret")
    assertNull(context("services:\n  web|:"), "the key is written")
    assertNull(context("services:\n  a b|"), "not a service name")
    assertNull(context("|services:"), "top level")
  }

  @Test
  fun `the inserted block and the inline text are indented by the line's indent`() {
    val template = ServiceTemplate("DB", "db", listOf("  image: x", "  ports: []"))
    // Each template line gets the line's indent added, so '  image: x' ends up four spaces deep
    // under '  db:'.
    assertEquals("  db:\n    image: x\n    ports: []", ComposeServiceCompletionEngine.buildInsertionText("  ", template))
    val context = InsertionContext(0, 3, "  ", "d")
    // The inline text is what follows the typed prefix: with 'd' typed, it is 'b:' followed by the
    // indented body.
    assertEquals("b:\n    image: x\n    ports: []", ComposeServiceCompletionEngine.buildInlineCompletionText(context, template))
    // A typed prefix longer than the name 'db' drops the whole 'db:' header, leaving the body from
    // its first newline.
    assertEquals("\n    image: x\n    ports: []", ComposeServiceCompletionEngine.buildInlineCompletionText(context.copy(typedPrefix = "dbdbdb"), template))
  }

  @Test
  fun `templates match the lowercased prefix of their service name`() {
    fun names(prefix: String) = ComposeServiceCompletionEngine.findTemplatesForInlineCompletion(prefix).map { it.serviceName }
    // A one-space prefix matches every template, in the templates' own order.
    assertEquals(ComposeServiceCompletionEngine.templates.map { it.serviceName }, names(" "))
    // 'M' matches only after lowercasing, and the matches keep the templates' order.
    assertEquals(listOf("mysql", "mariadb", "mongodb"), names("M"))
    assertEquals(listOf("mongodb"), names("mo"))
    // A prefix longer than every service name matches nothing.
    assertEquals(emptyList(), names("mongodbx"))
  }
}
