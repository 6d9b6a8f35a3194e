// Stand-in for the IDE platform's file chooser: a contributor adds a tab of roots (a container's root folder, say)
// that the user picks from; the host's `chooser` command shows the tabs and lists a chosen root's files.
package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.FileSystems
import java.nio.file.Path
import javax.swing.Icon

interface UniversalFileChooserContributor {
  val tabTitle: String

  suspend fun getRoots(): List<Root>

  /** Whether [path] lies in what this contributor shows. */
  fun ownsPath(path: Path): Boolean

  suspend fun getMountStatus(path: Path): MountStatus

  fun getFileName(path: Path): String? = path.fileName?.toString()

  /** Makes [path] reachable (its machine started). */
  suspend fun mount(path: Path)

  /** Makes a root listed without a path reachable; its path then. */
  suspend fun mountVirtualRoot(virtualRoot: Root): Path?

  fun getFileWatcherAdapter(): FileWatcherAdapter

  suspend fun getPresentation(path: Path): Presentation?

  /** The roots to show for a chosen [path]. */
  suspend fun getFilteredRoots(path: Path): List<Root>

  fun getCustomLoadingText(): String

  fun getNoEntriesText(): String

  /** A root of the tab; [path] is null while the root is not reachable yet. */
  data class Root(val id: String, val presentation: Presentation, val path: Path?)

  data class Presentation(val text: String, val icon: Icon?)

  enum class MountStatus { Mounted, Unmounted }

  companion object {
    val EP_NAME: ExtensionPointName<UniversalFileChooserContributor> = ExtensionPointName("com.intellij.universalFileChooserContributor")

    /** The root folders of this JVM's file system (those of the machines it reaches included) that [filter] keeps. */
    fun getFilteredSystemRoots(filter: (Path) -> Boolean): List<Root> =
      FileSystems.getDefault().rootDirectories.filter(filter).map { Root(it.toString(), Presentation(it.toString(), null), it) }
  }
}

/** Watches a tab's folders for changes. */
interface FileWatcherAdapter
