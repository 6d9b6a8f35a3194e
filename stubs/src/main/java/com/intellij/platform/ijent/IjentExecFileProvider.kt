// Stand-in for the host's ijent API: the application service that finds the agent binary for a platform.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import java.nio.file.Path

interface IjentExecFileProvider {
  suspend fun getIjentBinary(targetPlatform: EelPlatform): Path
}
