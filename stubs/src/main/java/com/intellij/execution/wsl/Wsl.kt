// Stand-in for the IDE platform's WSL support. WSL exists only on Windows hosts; here no distribution is installed,
// and a command line patched for a distribution runs through `wsl -d <id> --`.
package com.intellij.execution.wsl

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project

class WSLCommandLineOptions

open class WSLDistribution(val msId: String) {
  val id: String get() = msId

  fun <T : GeneralCommandLine> patchCommandLine(commandLine: T, project: Project?, options: WSLCommandLineOptions): T {
    val command = commandLine.getCommandLineList(null)
    commandLine.parametersList.clearAll()
    commandLine.exePath = "wsl"
    commandLine.addParameters(listOf("-d", msId, "--") + command)
    return commandLine
  }

  override fun equals(other: Any?): Boolean = other is WSLDistribution && other.msId == msId
  override fun hashCode(): Int = msId.hashCode()
  override fun toString(): String = msId
}

open class WslDistributionManager {
  open val installedDistributions: List<WSLDistribution> get() = emptyList()

  fun getOrCreateDistributionByMsId(msId: String): WSLDistribution = WSLDistribution(msId)

  companion object {
    private val INSTANCE = WslDistributionManager()

    @JvmStatic
    fun getInstance(): WslDistributionManager = INSTANCE
  }
}

/** A path inside a distribution's file system, seen from Windows as \\wsl$\<distribution>\<path>. */
class WslPath(val distributionId: String, val linuxPath: String) {
  companion object {
    private val UNC = Regex("""^[\\/]{2}wsl(?:\$|\.localhost)[\\/]([^\\/]+)(.*)$""", RegexOption.IGNORE_CASE)

    @JvmStatic
    fun parseWindowsUncPath(path: String): WslPath? = UNC.find(path)?.let {
      WslPath(it.groupValues[1], it.groupValues[2].replace('\\', '/').ifEmpty { "/" })
    }
  }
}
