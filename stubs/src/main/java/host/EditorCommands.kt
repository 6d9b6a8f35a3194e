// Part of the console host (a stand-in for the IDE platform): the editor commands a user needs to type in a project
// file, ask for completion, drive the completion popup and inline suggestions, and open settings pages.
package host

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.daemon.impl.HintRenderer
import com.intellij.codeInsight.hints.presentation.InputHandler
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.popup.list.ListPopupImpl
import java.awt.Container as AwtContainer
import java.awt.EventQueue
import java.awt.Point
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EditorCommands(private val host: ConsoleHost) {
  private val out get() = host.out
  private var editor: HostEditor? = null
  private val extensions = HashMap<XmlElement, Any?>()

  init {
    // Popups are the application's; those left open close with the project.
    Disposer.register(host.project) { JBPopupFactory.getInstance().shownPopups.forEach { it.cancel() } }
  }

  /** Runs an editor command; false when the words are not one. */
  fun execute(words: List<String>, line: String): Boolean {
    val arg = words.getOrNull(1)
    when (words[0]) {
      "open" -> edt { open(arg ?: return@edt out.println("usage: open <file>")) }
      "caret" -> onEditor { it.caretModel.moveToOffset(offsetOf(it, words[1].toInt(), words[2].toInt())); hideInline(it) }
      "type" -> onEditor { type(it, line.trimStart().removePrefix("type").removePrefix(" ").replace("\\n", "\n")) }
      "complete" -> onEditor(::complete)
      "intentions" -> if (arg?.toIntOrNull() != null) runIntention(arg.toInt()) else onEditor { intentions(it, null) }
      "up", "down" -> onEditor { editorAction(it, if (words[0] == "up") "EditorUp" else "EditorDown") }
      "choose" -> onEditor { popup()?.handleSelect() ?: out.println("No popup") }
      "escape" -> onEditor { popup()?.cancel() ?: hideInline(it) }
      "accept" -> onEditor { InlineCompletion.getHandlerOrNull(it)?.insert() }
      "hint" -> onEditor(::clickHint)
      "show" -> onEditor {}
      "usage" -> EventLogGroup.recorded.forEach { out.println(it) }
      else -> return false
    }
    return true
  }

  private fun edt(action: () -> Unit) {
    try {
      EventQueue.invokeAndWait(action)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    settle()
  }

  /** Runs the command on the open editor, waits for what it started, then prints the editor. */
  private fun onEditor(action: (HostEditor) -> Unit) {
    val current = editor ?: return out.println("No editor: open a file first")
    edt { action(current) }
    edt { print(current) }
  }

  /** Waits for the UI thread's queue and for the background jobs the editor holds, until both are quiet. */
  private fun settle() {
    repeat(50) {
      EventQueue.invokeAndWait {}
      val jobs = editor?.jobs?.filter { it.isActive }.orEmpty()
      editor?.jobs?.removeIf { !it.isActive }
      if (jobs.isEmpty()) return
      runBlocking { withTimeout(10_000) { jobs.joinAll() } }
    }
  }

  private fun open(path: String) {
    // A file that an action opened in an editor, by the path it printed (a container's /etc/... is not this machine's),
    // else one of the project folder
    val file = FileEditorManager.getInstance(host.project).openFiles.lastOrNull { it.path == path }
               ?: LocalFileSystem.getInstance().findFileByNioFile(host.project.basePath.let { java.nio.file.Path.of(it).resolve(path) })
               ?: return out.println("No file $path")
    editor?.let { Disposer.dispose(it) }
    val document = FileDocumentManager.getInstance().getDocument(file) as DocumentImpl
    editor = HostEditor(host.project, file, document).also { Disposer.register(host.project, it) }
    print(editor!!)
  }

  private fun offsetOf(editor: Editor, line: Int, column: Int): Int =
    editor.document.getLineStartOffset(line - 1) + column - 1

  private fun type(editor: Editor, text: String) {
    val offset = editor.caretModel.offset
    // The text goes into the document directly, not through the platform's typing action, so typed
    // handlers such as those that pair brackets or quotes do not run here. Only inline completion
    // learns of the change, through the event sent below.
    editor.document.insertString(offset, text)
    editor.caretModel.moveToOffset(offset + text.length)
    InlineCompletion.getHandlerOrNull(editor)?.invokeEvent(InlineCompletionEvent.DocumentChange(TypingEvent(text, TextRange(offset, offset + text.length)), editor))
  }

  private fun hideInline(editor: Editor) {
    InlineCompletionSession.getOrNull(editor)?.let { InlineCompletion.getHandlerOrNull(editor)?.hide(it.context) }
  }

  private fun complete(editor: HostEditor) {
    val psi = HostPsiFile(host.project, editor.file, editor.document)
    val language = if (editor.file.name.endsWith(".yml") || editor.file.name.endsWith(".yaml")) "yaml" else editor.file.fileType.name.lowercase()
    val offset = editor.caretModel.offset
    val position = psi.findElementAt(offset)
    // The prefix: a reference's text up to the caret, else the identifier before the caret.
    val prefix = (position as? DockerfileImageName)?.let { it.text.substring(0, offset - it.startOffset) }
                 ?: editor.document.text.substring(0, offset).takeLastWhile { Character.isJavaIdentifierPart(it) }
    val parameters = CompletionParameters(position ?: psi, editor, offset, invocationCount = 1)
    val result = CompletionResultSet(PrefixMatcher(prefix))
    for (element in host.application.extensionsArea.elements["com.intellij.completion.contributor"].orEmpty()) {
      if (result.isStopped) break
      if (element["language"] != "any" && element["language"]?.lowercase() != language) continue
      (extension("com.intellij.completion.contributor", element) as? CompletionContributor)?.fillCompletionVariants(parameters, result)
    }
    if (result.elements.isNotEmpty()) out.println("Completion: " + result.elements.joinToString(", "))
  }

  /** Lists the intentions available at the caret (registered `intentionAction`s), numbered; with [choice] runs that one. */
  private fun intentions(editor: HostEditor, choice: Int?) {
    val psi = HostPsiFile(host.project, editor.file, editor.document)
    val available = host.application.extensionsArea.elements["com.intellij.intentionAction"].orEmpty()
      .mapNotNull { extension("com.intellij.intentionAction", it) as? IntentionAction }
      .filter { it.isAvailable(host.project, editor, psi) }
    if (choice == null) return available.forEachIndexed { i, it -> out.println("  ${i + 1}. ${it.text}") }.also { if (available.isEmpty()) out.println("No intentions") }
    // The intention is invoked directly, with no write action or command around it, unlike
    // Alt+Enter on the platform, which wraps it in a write action when its startInWriteAction is
    // true.
    available.getOrNull(choice - 1)?.invoke(host.project, editor, psi) ?: out.println("No intention $choice")
  }

  /** Runs intention n on the UI thread as Alt+Enter does; a dialog it shows (a chooser) reads the next lines typed. */
  private fun runIntention(choice: Int) {
    val current = editor ?: return out.println("No editor: open a file first")
    if (ConsoleIO.onUiThread { intentions(current, choice) }) return
    settle()
    edt { print(current) }
  }

  private fun extension(point: String, element: XmlElement): Any? = extensions.getOrPut(element) { host.application.extensionsArea.create(point, element) }

  /** Runs an editor action through the handlers plugin.xml chains before the host's own (which moves the caret). */
  private fun editorAction(editor: Editor, actionId: String) {
    // The platform's Up and Down move by visual lines and keep the caret's desired column across
    // shorter lines. This handler moves by document lines and clamps the column to the target
    // line's end without remembering it: from 8 characters into a line, down through a 3-character
    // line and on to a long one, the caret ends 3 characters in.
    val own = object : EditorActionHandler() {
      override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        val document = editor.document
        val line = document.getLineNumber(editor.caretModel.offset) + if (actionId == "EditorUp") -1 else 1
        if (line < 0 || line >= document.lineCount) return
        val column = editor.caretModel.offset - document.getLineStartOffset(document.getLineNumber(editor.caretModel.offset))
        editor.caretModel.moveToOffset(minOf(document.getLineStartOffset(line) + column, document.getLineEndOffset(line)))
      }
    }
    val handler = host.application.extensionsArea.elements["com.intellij.editorActionHandler"].orEmpty()
      .filter { it["action"] == actionId }
      .fold<XmlElement, EditorActionHandler>(own) { base, element ->
        val constructor = Class.forName(element["implementationClass"]).declaredConstructors.first { it.parameterCount == 1 }
        constructor.isAccessible = true
        constructor.newInstance(base) as EditorActionHandler
      }
    if (handler.isEnabled(editor, null, DataContext.EMPTY_CONTEXT)) handler.execute(editor, null, DataContext.EMPTY_CONTEXT)
  }

  private fun popup(): ListPopupImpl? = JBPopupFactory.getInstance().shownPopups.filterIsInstance<ListPopupImpl>().lastOrNull()

  private fun clickHint(editor: HostEditor) {
    // The click always carries the point 0,0 of the content component and an empty point inside
    // the hint, wherever the hint is, unlike a real click, whose positions say where the mouse
    // was.
    val link = editor.inlays.firstOrNull { it.renderer is InputHandler } ?: return out.println("No hint to click")
    (link.renderer as InputHandler).mouseClicked(MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false), Point())
  }

  /** Prints the document with the caret (|), inline gray text («») and inlays after line ends (‹›), then any popup. */
  private fun print(editor: HostEditor) {
    val text = editor.document.text
    val inline = InlineCompletionSession.getOrNull(editor)?.context
    val view = StringBuilder()
    for (i in 0..text.length) {
      if (i == editor.caretModel.offset) view.append('|')
      if (inline != null && i == inline.offset) view.append('«').append(inline.textToInsert()).append('»')
      editor.inlays.filter { it.offset == i }.sortedByDescending { it.properties.priority }
        .forEach { view.append(" ‹").append((it.renderer as? HintRenderer)?.text).append('›') }
      if (i < text.length) view.append(text[i])
    }
    out.println("--- ${editor.file.name}")
    view.lines().forEach { out.println("  $it") }
    val popup = popup() ?: return
    out.println("--- popup: ${popup.title}")
    for (index in 0 until popup.list.model.size) {
      val item = popup.list.model.getElementAt(index)
      if (item.separatorAbove) out.println("    ----")
      out.println((if (index == popup.list.selectedIndex) "  > " else "    ") + "${index + 1}. ${item.text}")
    }
    popup.group.templatePresentation.getClientProperty(ActionUtil.POPUP_AD_TEXT)?.let { out.println("    ($it)") }
  }

  companion object {
    val COMMANDS = linkedMapOf(
      "open <file>" to "opens an editor on a file an action opened (by its printed path), else on one of the project",
      "caret <line> <col>" to "moves the caret (1-based)",
      "type <text>" to "types the text at the caret (\\n for a new line)",
      "complete" to "basic completion at the caret",
      "intentions [n]" to "lists the intentions at the caret (Alt+Enter); runs intention n",
      "up, down" to "the Up and Down keys",
      "choose" to "chooses the popup's selected item",
      "escape" to "closes the popup, else hides the inline suggestion",
      "accept" to "accepts the inline suggestion (Tab)",
      "hint" to "clicks the link of the hint at the line end",
      "show" to "prints the editor: caret |, inline gray text «», hints ‹›, the popup",
      "usage" to "lists the usage log's events",
    )
  }
}
