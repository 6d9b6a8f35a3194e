// Stand-in for the IDE platform's project opening: the console host opens a project on a folder.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import java.nio.file.Path

class OpenProjectTask {
  var projectToClose: Project? = null
  var isNewProject: Boolean = false
}

fun OpenProjectTask(init: OpenProjectTask.() -> Unit): OpenProjectTask = OpenProjectTask().apply(init)

object ProjectUtil {
  /** Opened projects are handed to the host's opener (set by the console host); none here: the console says what would open. */
  @Volatile var opener: (suspend (Path, OpenProjectTask) -> Project?)? = null

  /** The project of the active frame: the console host shows no frames, so there is none. */
  fun getActiveProject(): Project? = null

  suspend fun openOrImportAsync(file: Path, options: OpenProjectTask = OpenProjectTask()): Project? =
    opener?.invoke(file, options) ?: null.also { host.ConsoleIO.out.println("[open project] $file") }
}
