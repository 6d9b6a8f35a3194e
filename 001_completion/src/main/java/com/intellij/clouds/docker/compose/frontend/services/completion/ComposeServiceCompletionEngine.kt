package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.docker.composeFile.i18n.DockerComposeBundle
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import org.yaml.snakeyaml.Yaml
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Completion logic for Docker Compose service blocks.
 */
internal object ComposeServiceCompletionEngine {
  private const val TEMPLATES_RESOURCE = "serviceCompletionTemplates.yaml"

  /**
   * A single suggested service block.
   */
  data class ServiceTemplate(
      val title: String,
      val serviceName: String,
      val snippetLines: List<String>,
      val separatorBefore: Boolean = false
  ) {
    fun insertionLines(): List<String> = buildList {
      // Every template starts with its service name key.
      add("$serviceName:")
      addAll(snippetLines)
    }
  }

  /**
   * Context used for direct insertion inside Compose document.
   */
  data class InsertionContext(
      val lineStartOffset: Int,
      val lineEndOffset: Int,
      val indent: String,
      val typedPrefix: String
  )

  // Templates are loaded from a YAML resource.
  @JvmField
  val templates: List<ServiceTemplate> = loadTemplates()

  private fun loadTemplates(): List<ServiceTemplate> {
    val stream = ComposeServiceCompletionEngine::class.java.getResourceAsStream(TEMPLATES_RESOURCE)
      ?: throw IllegalStateException("Docker Compose service completion templates resource is missing: $TEMPLATES_RESOURCE")

    return stream.use { input ->
      val root = Yaml().load<Map<*, *>?>(InputStreamReader(input, StandardCharsets.UTF_8))
      val map = root
      ?: throw IllegalStateException("Docker Compose service completion templates resource is empty: $TEMPLATES_RESOURCE")
      val list = map["templates"] as? List<*>
      ?: throw IllegalStateException("Docker Compose service completion templates resource must contain a 'templates' list")

      // Order of the resource list is kept, so it defines the order suggestions are shown in.
      list.mapIndexed { index, item -> parseTemplate(index, item) }
    }
  }

  private fun parseTemplate(index: Int, raw: Any?): ServiceTemplate {
    val map = raw as? Map<*, *>
    ?: throw IllegalStateException("Docker Compose service completion template #${index + 1} must be a map")

    val titleKey = requiredString(map, "titleKey", index)
    val serviceName = requiredString(map, "serviceName", index)
    val snippetLines = requiredStringList(map, "snippetLines", index)
    // Missing or non-boolean values both fall back to false rather than failing the load.
    val separatorBefore = map["separatorBefore"] as? Boolean ?: false

    return ServiceTemplate(
      title = DockerComposeBundle.message(titleKey),
      serviceName = serviceName,
      snippetLines = snippetLines,
      separatorBefore = separatorBefore
    )
  }

  private fun requiredString(map: Map<*, *>, key: String, templateIndex: Int): String =
    map[key] as? String
    ?: throw IllegalStateException("Docker Compose service completion template #${templateIndex + 1} must define string '$key'")

  private fun requiredStringList(map: Map<*, *>, key: String, templateIndex: Int): List<String> {
    val rawList = map[key] as? List<*>
                  ?: throw IllegalStateException("Docker Compose service completion template #${templateIndex + 1} must define list '$key'")
    return rawList.mapIndexed { lineIndex, line ->
      line as? String
      ?: throw IllegalStateException(
        "Docker Compose service completion template #${templateIndex + 1} '$key' item #${lineIndex + 1} must be a string"
      )
    }
  }

  /**
   * Returns templates whose service name starts with the lowercased prefix.
   * A blank prefix returns all templates.
   */
  internal fun findTemplatesForInlineCompletion(prefix: String): List<ServiceTemplate> {
    val normalized = prefix.lowercase()

    // Checked after lowercasing; whitespace-only input also counts as blank and returns every
    // template.
    if (normalized.isBlank()) {
      return templates
    }

    // Matching is case-sensitive against the stored name, so only lowercase service names in the
    // resource can match a non-blank prefix.
    return templates.filter { it.serviceName.startsWith(normalized) }
  }

  /**
   * Inline completion inserts only the missing suffix after already typed prefix.
   *
   * Example:
   * - typedPrefix = "mon"
   * - serviceName = "mongo"
   * - first line of the result = "go:"
   *
   * If snippet has more lines, the remaining part of the first line is appended inline,
   * and all further lines are inserted below with current indentation.
   */
  fun buildInlineCompletionText(
    context: InsertionContext,
    template: ServiceTemplate
  ): String {
    val lines = template.insertionLines()
    // Never empty: insertionLines always starts with the "name:" line.
    val firstLine = lines.first()

    // Clamped so a typed prefix longer than "name:" does not overrun; e.g. prefix "mongodb" (7)
    // against "mongo:" (6) yields an empty suffix.
    val visiblePrefixLength = minOf(context.typedPrefix.length, firstLine.length)
    val firstLineSuffix = firstLine.substring(visiblePrefixLength)

    return if (lines.size == 1) {
      firstLineSuffix
    }
    else {
      buildString {
        append(firstLineSuffix)
        // Later lines get the caret line's indent only; the first line continues where the user is
        // typing and needs none.
        lines.drop(1).forEach { line ->
          append('\n')
          append(context.indent)
          append(line)
        }
      }
    }
  }

  /**
   * Full block text, every line prefixed with the given indent.
   */
  fun buildInsertionText(indent: String, template: ServiceTemplate): String {
    return template.insertionLines().joinToString(separator = "\n") { line ->
      indent + line
    }
  }

  /**
   * Replaces range [startOffset; endOffset) with generated template text
   * and moves the caret to the end of the inserted text.
   */
  internal fun replaceRangeWithTemplate(
      editor: Editor,
      startOffset: Int,
      endOffset: Int,
      indent: String,
      template: ServiceTemplate
  ) {
    val text = buildInsertionText(indent, template)
    val document: Document = editor.document

    // The whole range is replaced, so any typed prefix inside it is overwritten by the full block.
    document.replaceString(startOffset, endOffset, text)
    // The caret lands after the last inserted character, computed from startOffset because the
    // range length changes.
    editor.caretModel.moveToOffset(startOffset + text.length)
  }

  /**
   * Context guard:
   * Works only in top-level block like:
   *
   * services:
   *   <cursor>
   *
   * The nearest previous non-empty, non-comment line with a smaller indent
   * must start with "services:".
   */
  private fun isInsideTopLevelServicesBlock(
    document: Document,
    line: Int,
    indentLength: Int
  ): Boolean {
    for (currentLine in line - 1 downTo 0) {
      val text = getLineText(document, currentLine)
      val trimmed = text.trim()

      // Blank lines and YAML comments never close a block, so they are skipped rather than treated
      // as a parent.
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue
      }

      val currentIndent = text.leadingIndentLength()

      // Only top-level block owner is relevant here.
      if (currentIndent < indentLength) {
        // Only the first less-indented line decides; if it is anything other than "services:", the
        // search stops there instead of looking further up.
        return trimmed.startsWith("services:")
      }
    }

    // Reaching the top of the document without a less-indented line means there is no parent block
    // at all.
    return false
  }

  /**
   * Finds insertion context at current caret offset.
   *
   * Allowed only for the exact case:
   * - line contains only indentation before typed service name
   * - current indentation is exactly 2 characters
   * - nearest parent block is top-level 'services:'
   * - there is no anything after cursor on the same line
   */
  fun findDocumentInsertionContext(document: Document, offset: Int): InsertionContext? {
    if (offset < 0 || offset > document.textLength) {
      return null
    }

    val line = document.getLineNumber(offset)
    val lineStart = document.getLineStartOffset(line)
    val lineEnd = document.getLineEndOffset(line)
    val lineText = document.getText(TextRange(lineStart, lineEnd))

    val indentLength = lineText.leadingIndentLength()

    // First level under services must be exactly 2 indent characters.
    if (indentLength != 2) {
      return null
    }

    // Offset may equal the document length, so the column is clamped to stay a valid substring
    // index.
    val caretColumn = (offset - lineStart).coerceIn(0, lineText.length)

    // Cursor cannot be before the indent.
    if (caretColumn < indentLength) {
      return null
    }

    // Safe to slice because caretColumn is at least indentLength here.
    val beforeCaret = lineText.substring(indentLength, caretColumn)

    // Only service-name-like prefix is allowed.
    val looksLikeServiceNamePrefix = beforeCaret.all { ch ->
      ch.isLetterOrDigit() || ch == '_' || ch == '-'
    }
    if (!looksLikeServiceNamePrefix) {
      return null
    }

    val afterCaret = lineText.substring(caretColumn)

    // Nothing meaningful can remain on the same line.
    // This is what blocks contexts like "<space>redis:image"
    // and also prevents inline insertion if there is text to the right.
    if (afterCaret.isNotBlank()) {
      return null
    }

    // Current line must still be "service-name position", not already "map key position".
    val afterIndent = lineText.substring(indentLength)
    // A colon anywhere after the indent means the key is already written, even if the caret sits
    // before it.
    if (afterIndent.contains(':')) {
      return null
    }
    if (!isInsideTopLevelServicesBlock(document, line, indentLength)) {
      return null
    }


    return InsertionContext(
        lineStartOffset = lineStart,
        lineEndOffset = lineEnd,
        indent = lineText.substring(0, indentLength),
        typedPrefix = beforeCaret
    )
  }

  private fun getLineText(document: Document, line: Int): String {
    val start = document.getLineStartOffset(line)
    val end = document.getLineEndOffset(line)
    return document.getText(TextRange(start, end))
  }

  private fun String.leadingIndentLength(): Int {
    // Spaces and tabs both count as one indent character each, so a tab-indented line has a
    // different length than its visual width; an all-whitespace line reports its full length.
    val firstNonSpace = indexOfFirst { it != ' ' && it != '\t' }
    return if (firstNonSpace == -1) length else firstNonSpace
  }
}
