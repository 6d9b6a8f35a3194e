package host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.ide.IdeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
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
    // Only these four keys get an answer; the platform's project view also supplies others, such
    // as the selected PSI element and the array of selected files, so an action that reads them
    // sees null here.
    val context = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> file
        CommonDataKeys.PSI_FILE.name -> psiFile
        // the project view: the chosen folder (a file's own folder), where new files are created
        LangDataKeys.IDE_VIEW.name -> IdeView { arrayOf(PsiDirectory(project, if (file.isDirectory) file else file.parent)) }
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

  /**
   * `rename <file> <new name>`, `move <file> <folder>`: the project view's Rename and Move of a file, through the
   * local file system, so its listeners hear of it.
   */
  fun relocate(words: List<String>) {
    val usage = if (words[0] == "rename") "usage: rename <file> <new name>" else "usage: move <file> <folder>"
    val (path, target) = (words.getOrNull(1) ?: return out.println(usage)) to (words.getOrNull(2) ?: return out.println(usage))
    val base = Path.of(project.basePath!!)
    val file = LocalFileSystem.getInstance().findFileByNioFile(base.resolve(path)) ?: return out.println("No file $path")
    if (words[0] == "rename") file.rename(this, target)
    else file.move(this, LocalFileSystem.getInstance().findFileByNioFile(base.resolve(target))?.takeIf { it.isDirectory } ?: return out.println("No folder $target"))
    out.println("${if (words[0] == "rename") "Renamed" else "Moved"} $path to ${base.relativize(file.toNioPath())}")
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
