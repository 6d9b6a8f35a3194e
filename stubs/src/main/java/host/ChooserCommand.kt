package host

import com.intellij.openapi.fileChooser.FileChooserCustomizer
import com.intellij.openapi.fileChooser.universal.UniversalFileChooserContributor
import com.intellij.openapi.project.Project
import java.io.PrintStream
import java.nio.file.Files
import kotlin.io.path.isDirectory
import kotlinx.coroutines.runBlocking

/**
 * `chooser [n [folder]]`: the file chooser's tabs with their roots, numbered; with n, root n (made reachable first
 * when it is not) and the entries of its folder (or of a folder below it) that the customizers let the chooser show.
 */
internal class ChooserCommand(private val project: Project, private val out: PrintStream) {
  fun execute(words: List<String>) = runBlocking {
    val tabs = UniversalFileChooserContributor.EP_NAME.extensionList.map { it to it.getRoots() }
    val roots = tabs.flatMap { (tab, roots) -> roots.map { tab to it } }
    val index = words.getOrNull(1)?.toIntOrNull()
    if (index == null) {
      var n = 0
      for ((tab, tabRoots) in tabs) {
        out.println("== ${tab.tabTitle}")
        if (tabRoots.isEmpty()) out.println("  ${tab.getNoEntriesText()}")
        tabRoots.forEach { out.println("  ${++n}. ${it.presentation.text}  ${it.path ?: "(not mounted)"}") }
      }
      return@runBlocking
    }
    val (tab, root) = roots.getOrNull(index - 1) ?: return@runBlocking out.println("No root $index")
    val path = root.path ?: tab.mountVirtualRoot(root) ?: return@runBlocking out.println("Root $index can't be reached")
    val folder = words.getOrNull(2)?.let { path.resolve(it.removePrefix("/")) } ?: path
    val customizers = FileChooserCustomizer.EP_NAME.extensionList
    Files.list(folder).use { entries ->
      entries.sorted().filter { entry -> customizers.all { it.isPathVisible(project, entry) } }.forEach { entry ->
        out.println("  ${tab.getFileName(entry) ?: entry}${if (entry.isDirectory()) "/" else ""}")
      }
    }
  }
}
