// Stand-in for the host's eel API: a machine whose files are reached under a local root folder.
package com.intellij.platform.eel

import java.nio.file.Path

interface EelPathBoundDescriptor : EelDescriptor {
  val rootPath: Path
}
