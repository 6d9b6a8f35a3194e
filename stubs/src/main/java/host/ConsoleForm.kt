// Part of the console host (a stand-in for the IDE platform): what the plug-in shows in dialogs and settings pages is
// answered on the console. A form lists the visible input components of a Swing tree with their labels and reads
// one line per field (empty keeps the value, "cancel" cancels; "press <text>" clicks the form's button, "wait [seconds]"
// lets its background work run: both print what the form shows and ask the field again); a settings page prints what
// it shows (status, hints) once its fields are answered, and its own validation messages.
package host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileChooser.ex.FileSystemTreeImpl
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.MasterDetailsComponent
import com.intellij.openapi.options.UnnamedConfigurable
import java.awt.Component
import java.awt.Container
import java.io.BufferedReader
import java.io.PrintStream
import java.util.Collections
import java.util.IdentityHashMap
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JToggleButton
import javax.swing.text.JTextComponent

/** The console that dialogs read answers from and print to; the host sets it when it starts reading commands. */
object ConsoleIO {
  @Volatile var input: BufferedReader? = null
  @Volatile var out: PrintStream = System.out

  /** The thread that reads commands; a dialog asking on another thread gets the next line typed. */
  @Volatile var commandThread: Thread? = null
  private val waiting = java.util.concurrent.atomic.AtomicInteger()
  private val answers = java.util.concurrent.LinkedBlockingQueue<java.util.Optional<String>>()

  fun ask(prompt: String): String? {
    out.print(prompt); out.flush()
    if (commandThread == null || Thread.currentThread() === commandThread) return awaiting { input?.readLine()?.trim() }
    waiting.incrementAndGet()
    try {
      return awaiting { answers.take().orElse(null)?.trim() }
    }
    finally {
      waiting.decrementAndGet()
    }
  }

  /**
   * Runs [block], which waits (for a typed line, or a while); on the UI thread it waits on another thread while the UI
   * thread goes on running events, as under a modal dialog, so the dialog's own UI work runs while it waits for the user.
   */
  fun <T> awaiting(block: () -> T): T {
    if (!java.awt.EventQueue.isDispatchThread()) return block()
    val loop = java.awt.Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    val result = java.util.concurrent.CompletableFuture<T>()
    Thread({ runCatching(block).fold(result::complete, result::completeExceptionally); loop.exit() }, "console answer").apply { isDaemon = true }.start()
    loop.enter()
    return try { result.get() } catch (e: java.util.concurrent.ExecutionException) { throw e.cause ?: e }
  }

  /** Hands a typed line to a dialog that waits for one; false when none waits. */
  fun handOver(line: String?): Boolean {
    if (waiting.get() == 0) return false
    answers.put(java.util.Optional.ofNullable(line)); return true
  }

  val dialogWaiting: Boolean get() = waiting.get() > 0

  /**
   * Runs [work] on the UI thread, as a click or a key does, and returns once it is done; or at once when a dialog it
   * shows waits for typed lines (true: the next lines typed answer it).
   */
  fun onUiThread(work: () -> Unit): Boolean {
    val done = java.util.concurrent.CountDownLatch(1)
    java.awt.EventQueue.invokeLater {
      try {
        work()
      }
      catch (e: Throwable) {
        out.println("Error: $e")
      }
      finally {
        done.countDown()
      }
    }
    while (!done.await(100, java.util.concurrent.TimeUnit.MILLISECONDS)) if (dialogWaiting) return true
    return false
  }

  /** After a command: lets work it started in the background show its dialog (a second at most). */
  fun settle() {
    repeat(10) {
      if (waiting.get() > 0) return
      Thread.sleep(100)
    }
  }
}

object ConsoleForm {
  private val out get() = ConsoleIO.out

  /** Shows a settings page as a form until it applies without a ConfigurationException or is cancelled. */
  @JvmOverloads
  fun editConfigurable(configurable: UnnamedConfigurable, title: String? = null, afterReset: Runnable? = null): Boolean {
    if (configurable is MasterDetailsComponent) return editList(configurable, title)
    val component = configurable.createComponent() ?: return false
    configurable.reset()
    afterReset?.run()
    try {
      while (true) {
        out.println("== ${title ?: (configurable as? com.intellij.openapi.options.Configurable)?.getDisplayName() ?: "Settings"}")
        if (!fill(component)) {
          out.println("Cancelled"); return false
        }
        ReadOnlyTexts.printSettled(component)
        try {
          if (configurable.isModified()) configurable.apply()
          out.println("Applied"); return true
        }
        catch (e: ConfigurationException) {
          out.println("Error: ${e.message}")
        }
      }
    }
    finally {
      configurable.disposeUIResources()
    }
  }

  /**
   * A master-details page as a list: `add` runs the add action (choosing from its group) and edits the new entry,
   * `edit <n>` and `delete <n>` act on an entry, `ok` applies (printing validation messages), `cancel` leaves.
   */
  private fun editList(list: MasterDetailsComponent, title: String?): Boolean {
    list.createComponent()
    list.reset()
    try {
      while (true) {
        out.println("== ${title ?: list.displayName}")
        list.nodes.forEachIndexed { i, node -> out.println("  ${i + 1}. ${node.displayName}") }
        val words = (ConsoleIO.ask("add | edit <n> | delete <n> | ok | cancel: ") ?: "cancel").split(Regex("\\s+"))
        val node = words.getOrNull(1)?.toIntOrNull()?.let { list.nodes.getOrNull(it - 1) }
        when (words[0]) {
          "add" -> {
            val add = list.actions.firstOrNull() ?: continue
            val action = if (add is ActionGroup) choose(add.getChildren(event()).toList()) ?: continue else add
            action.actionPerformed(event())
            list.tree.selectionPath?.let { path -> editNode(list, path.lastPathComponent as MasterDetailsComponent.MyNode) }
          }
          "edit" -> if (node != null) editNode(list, node) else out.println("No such entry")
          "delete" -> if (node != null) {
            list.selectNodeInTree(node)
            list.actions.firstOrNull { it is MasterDetailsComponent.MyDeleteAction }?.actionPerformed(event())
          }
          "ok" -> try {
            if (list.isModified()) list.apply()
            out.println("Applied"); return true
          }
          catch (e: ConfigurationException) {
            out.println("Error: ${e.message}")
          }
          "cancel" -> {
            out.println("Cancelled"); return false
          }
        }
      }
    }
    finally {
      list.disposeUIResources()
    }
  }

  private fun editNode(list: MasterDetailsComponent, node: MasterDetailsComponent.MyNode) {
    list.selectNodeInTree(node)
    out.println("-- ${node.displayName}")
    val component = list.initializeConfigurable(node.configurable)
    if (fill(component)) ReadOnlyTexts.printSettled(component)
  }

  private fun choose(actions: List<AnAction>): AnAction? {
    actions.forEachIndexed { i, a -> out.println("  ${i + 1}. ${a.templatePresentation.text}") }
    val answer = ConsoleIO.ask("choose: ")?.toIntOrNull() ?: return null
    return actions.getOrNull(answer - 1)
  }

  private fun event(): AnActionEvent = AnActionEvent.createEvent(DataContext.EMPTY_CONTEXT, null, "console", ActionUiKind.NONE, null)

  /** Asks every visible field once, in order; fields that appear after an answer are asked too. False when cancelled. */
  @JvmOverloads
  fun fill(root: Component, asked: MutableSet<Component> = Collections.newSetFromMap(IdentityHashMap())): Boolean {
    settle(root)
    while (true) {
      val (field, label) = fields(root).firstOrNull { it.first !in asked } ?: return true
      asked += field
      if (!ask(root, field, label)) return false
    }
  }

  /** Lets the form finish what it builds in the background (a dialog is shown once its fields are there): waits, a few seconds at most, until its fields stop changing. */
  private fun settle(root: Component) {
    var last = -1
    var stable = 0
    repeat(40) {
      if (!javax.swing.SwingUtilities.isEventDispatchThread()) javax.swing.SwingUtilities.invokeAndWait {}
      val count = fields(root).size
      if (count == last && ++stable >= 3) return
      if (count != last) stable = 0
      last = count
      ConsoleIO.awaiting { Thread.sleep(100) }
    }
  }

  /** The visible input components with the label text shown before each. */
  fun fields(root: Component): List<Pair<Component, String?>> {
    val result = ArrayList<Pair<Component, String?>>()
    var pendingLabel: String? = null
    fun walk(c: Component) {
      if (!c.isVisible) return
      when {
        c is JLabel -> pendingLabel = c.text?.takeIf { it.isNotBlank() }
        c is JToggleButton -> {
          result += c to null; pendingLabel = null
        }
        c is JTextComponent && c.isEditable -> {
          result += c to (pendingLabel ?: (c as? com.intellij.ui.components.JBTextField)?.emptyText?.text?.takeIf { it.isNotEmpty() })
          pendingLabel = null
        }
        c is JComboBox<*> -> {
          result += c to pendingLabel; pendingLabel = null
        }
        c is com.intellij.ui.CheckboxTreeBase || c is javax.swing.JTree && c.getClientProperty(FileSystemTreeImpl::class.java) != null -> {
          result += c to pendingLabel; pendingLabel = null
        }
        c is JButton -> {}
        c is Container -> c.components.forEach { walk(it) }
      }
    }
    walk(root)
    return result
  }

  /** Reads the answer to a field's prompt; a button pressed or a wait meanwhile prints what the form shows, then asks again. */
  private fun answer(root: Component, prompt: String): String? {
    while (true) {
      val answer = ConsoleIO.ask(prompt) ?: return null
      val words = answer.split(Regex("\\s+"), limit = 2)
      when (words[0]) {
        "press" -> {
          val text = words.getOrNull(1).orEmpty()
          val button = all(root).filterIsInstance<JButton>().firstOrNull { it.isShowingIn(root) && (it.text == text || it.toolTipText == text) }
          if (button == null) out.println("No button '$text'; the form's buttons: " + all(root).filterIsInstance<JButton>().filter { it.isShowingIn(root) }
            .mapNotNull { (it.text ?: it.toolTipText)?.takeIf(String::isNotBlank) }.joinToString())
          else if (!button.isEnabled) out.println("$text is not available now")
          else {
            if (java.awt.EventQueue.isDispatchThread()) button.doClick() else ConsoleIO.onUiThread { button.doClick() }
            settle(root)
            ReadOnlyTexts.printSettled(root)
          }
        }
        "wait" -> {
          Thread.sleep((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0).times(1000).toLong())
          settle(root)
          ReadOnlyTexts.print(root)
        }
        else -> return answer
      }
    }
  }

  /** A component and all those below it. */
  internal fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap { all(it) } ?: emptyList())

  internal fun Component.isShowingIn(root: Component): Boolean = isVisible && (this === root || parent?.isShowingIn(root) == true)

  private fun ask(root: Component, field: Component, label: String?): Boolean {
    val name = (label ?: "").removeSuffix(":")
    when (field) {
      is JRadioButton -> {
        val answer = answer(root, "(${if (field.isSelected) "*" else " "}) ${field.text} — choose? (y/n) [${yn(field.isSelected)}]: ") ?: return false
        if (answer == "cancel") return false
        if (answer.isNotEmpty() && answer.startsWith("y") && field.isEnabled) field.doClick()
      }
      is AbstractButton -> {
        val answer = answer(root, "[${if (field.isSelected) "x" else " "}] ${field.text} (y/n) [${yn(field.isSelected)}]: ") ?: return false
        if (answer == "cancel") return false
        if (answer.isNotEmpty() && answer.startsWith("y") != field.isSelected && field.isEnabled) field.doClick()
      }
      is JTextComponent -> {
        val answer = answer(root, "$name [${field.text}]: ") ?: return false
        if (answer == "cancel") return false
        if (answer.isNotEmpty()) field.text = if (answer == "-") "" else answer
      }
      is com.intellij.ui.CheckboxTreeBase -> if (!askTree(field)) return false
      is javax.swing.JTree -> if (!askFile(field.getClientProperty(FileSystemTreeImpl::class.java) as FileSystemTreeImpl)) return false
      is JComboBox<*> -> {
        fun items() = (0 until field.itemCount).map { field.getItemAt(it) }
        var items = items()
        var answer: String
        while (true) {
          items.forEachIndexed { i, item -> out.println("  ${i + 1}. ${shown(field, item)}") }
          answer = answer(root, "$name [${field.selectedItem?.let { shown(field, it) } ?: ""}]: ") ?: return false
          // the list changed while the answer was typed (it loads in the background): it is shown again
          if (answer == "cancel" || items() == items) break
          items = items()
        }
        if (answer == "cancel") return false
        if (answer.isNotEmpty()) {
          val index = answer.toIntOrNull()?.minus(1) ?: items.indexOfFirst { it.toString() == answer }
          if (index in items.indices) field.selectedIndex = index
          else if (field.isEditable) field.selectedItem = if (answer == "-") "" else answer
          else out.println("No such choice: $answer")
        }
      }
    }
    return true
  }

  private fun yn(value: Boolean) = if (value) "y" else "n"

  /** A combo box item as its renderer shows it. */
  @Suppress("UNCHECKED_CAST")
  private fun shown(field: JComboBox<*>, item: Any?): String =
    ((field as JComboBox<Any?>).renderer?.getListCellRendererComponent(javax.swing.JList(), item, -1, false, false) as? JLabel)?.text
      ?: item.toString()

  /**
   * A file chooser's tree: the entries of its root are listed, then a path below the root is read (a folder followed by
   * `/` lists that folder instead) until it names a file of the kind the chooser chooses.
   */
  private fun askFile(tree: FileSystemTreeImpl): Boolean {
    val root = tree.descriptor.roots.firstOrNull() ?: return true
    val kind = if (tree.descriptor.chooseFolders) "Folder" else "File"
    var folder = root
    while (true) {
      folder.children.forEach { out.println("  ${it.name}${if (it.isDirectory) "/" else ""}") }
      val answer = ConsoleIO.ask("$kind in ${root.path} [${tree.selectedFile?.path ?: ""}]: ") ?: return false
      if (answer == "cancel") return false
      if (answer.isEmpty()) return true
      val file = root.findFileByRelativePath(answer.trim('/'))
      when {
        file != null && file.isDirectory && answer.endsWith("/") -> folder = file
        file != null && (if (file.isDirectory) tree.descriptor.chooseFolders else tree.descriptor.chooseFiles) -> {
          tree.selectedFile = file; return true
        }
        else -> out.println("No ${kind.lowercase()} $answer")
      }
    }
  }

  /** Each check box of a check box tree (parents before children, the hidden root skipped), as the tree shows it. */
  private fun askTree(tree: com.intellij.ui.CheckboxTreeBase): Boolean {
    val root = tree.model.root as? com.intellij.ui.CheckedTreeNode ?: return true
    val nodes = Collections.list(root.preorderEnumeration()).filterIsInstance<com.intellij.ui.CheckedTreeNode>()
      .filter { it !== root || tree.isRootVisible && root.userObject != null }
    for (node in nodes) {
      val renderer = tree.cellRenderer
      val text = if (renderer is com.intellij.ui.CheckboxTree.CheckboxTreeCellRenderer) {
        renderer.getTreeCellRendererComponent(tree, node, false, true, node.isLeaf, 0, false)
        renderer.textRenderer.getCharSequence(false).toString()
      }
      else node.toString()
      val indent = "  ".repeat((node.level - 1).coerceAtLeast(0))
      val answer = ConsoleIO.ask("$indent[${if (node.isChecked) "x" else " "}] $text (y/n) [${yn(node.isChecked)}]: ") ?: return false
      if (answer == "cancel") return false
      if (answer.isNotEmpty() && answer.startsWith("y") != node.isChecked) tree.setNodeState(node, answer.startsWith("y"))
    }
    return true
  }
}
