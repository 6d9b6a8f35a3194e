// Stand-in for the IDE platform's project open processor.
package com.intellij.platform

import com.intellij.ide.impl.OpenProjectTask
import java.nio.file.Path

object PlatformProjectOpenProcessor {
  @JvmStatic
  fun configureToOpenDotIdeaOrCreateNewIfNotExists(options: OpenProjectTask, projectDir: Path, projectName: String?) {
    options.isNewProject = !java.nio.file.Files.isDirectory(projectDir.resolve(".idea"))
  }
}
