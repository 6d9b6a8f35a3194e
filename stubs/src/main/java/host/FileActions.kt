package host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.io.PrintStream
import java.nio.file.Path

/**
 * `file-action <file> <id>`: runs an action from a file's context menu (the file, relative to the project, is the
 * current file); a popup group lists its entries to choose from.
 */
internal class FileActions(private val project: Project, private val out: PrintStream) {
  fun execute(words: List<String>) {
    val path = words.getOrNull(1) ?: return out.println("usage: file-action <file> <action id>")
    val id = words.getOrNull(2) ?: return out.println("usage: file-action <file> <action id>")
    val file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.basePath!!).resolve(path)) ?: return out.println("No file $path")
    val action = ActionManager.getInstance().getAction(id) ?: return out.println("No action $id")
    val psiFile = PsiManager.getInstance(project).findFile(file)
    val context = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> file
        CommonDataKeys.PSI_FILE.name -> psiFile
        else -> null
      }
    }
    fun event(a: AnAction) = AnActionEvent.createEvent(context, a.templatePresentation.clone(), "ProjectViewPopup", ActionUiKind.POPUP, null)
    val e = event(action)
    action.update(e)
    if (!e.presentation.isEnabledAndVisible) return out.println("Action $id is not available here")
    if (action !is ActionGroup) return action.actionPerformed(e)
    chooseEntry(action, id, e, ::event, out)
  }
}

/**
 * A popup group's menu: lists its visible entries and performs the one chosen (the only one without asking); a chosen
 * submenu opens, its entries listed in turn.
 */
internal fun chooseEntry(group: ActionGroup, id: String, e: AnActionEvent, event: (AnAction) -> AnActionEvent, out: PrintStream) {
  val entries = group.getChildren(e).filter { child -> event(child).also { child.update(it) }.presentation.isEnabledAndVisible }
  if (entries.isEmpty()) return out.println("Action $id has no entries here")
  entries.forEachIndexed { i, child -> out.println("  ${i + 1}. ${event(child).also { child.update(it) }.presentation.text}") }
  val choice = if (entries.size == 1) 0 else (ConsoleIO.ask("choose [1]: ")?.toIntOrNull() ?: 1) - 1
  val chosen = entries.getOrNull(choice) ?: return out.println("No entry ${choice + 1}")
  val chosenEvent = event(chosen).also { chosen.update(it) }
  if (chosen is ActionGroup && chosenEvent.presentation.isPopupGroup && !chosenEvent.presentation.isPerformGroup) {
    return chooseEntry(chosen, chosenEvent.presentation.text ?: id, chosenEvent, event, out)
  }
  chosen.actionPerformed(chosenEvent)
}
