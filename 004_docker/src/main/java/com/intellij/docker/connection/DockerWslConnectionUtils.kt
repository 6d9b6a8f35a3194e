package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.execution.configurations.GeneralCommandLine

/**
 * Drive letter, colon, either kind of slash, then the rest. C:\a and c:/a both match.
 */
private val WINDOWS_ABSOLUTE_PATH = Regex("""^([A-Za-z]):[\\/](.*)$""")
/**
 * One lowercase drive letter under /mnt, either alone or followed by a path.
 */
private val WINDOWS_MOUNT = Regex("""^/mnt/[a-z](/.*)?$""")

/** The distribution id a WSL connection is bound to; null for any other connection or none chosen. */
internal fun DockerCloudConfiguration.getWSLId(): String? =
  contributedData?.get(DockerWslConnectionConfigurator.WSL_DISTRIBUTION_KEY)

/** Windows form of a drive path as WSL mounts it: `C:\a\b` is `/mnt/c/a/b`; anything else is kept. */
internal fun windowsPathToWsl(path: String): String =
  WINDOWS_ABSOLUTE_PATH.matchEntire(path)?.let { "/mnt/${it.groupValues[1].lowercase()}/${it.groupValues[2].replace('\\', '/')}" } ?: path

/** Windows drive paths among the parameters and the working directory become the distribution's paths. */
internal fun GeneralCommandLine.remapWinPathsToWslPaths() {
  // Each parameter is matched whole. A parameter that only contains a drive path, such as
  // --x=C:\a, is kept as it is.
  val params = parametersList.list.map(::windowsPathToWsl)
  parametersList.clearAll()
  parametersList.addAll(params)
  workDirectory?.let { setWorkDirectory(windowsPathToWsl(it.path)) }
}

/** A command found on the Windows drives mounted in WSL is a Windows binary, which can't serve a Linux engine. */
internal fun assertPathIsNotInWindowsMounts(path: String?): String? {
  // A null path passes, because not finding the command is not this check's concern.
  check(path == null || !WINDOWS_MOUNT.matches(path)) { "$path is a Windows executable mounted into WSL; install it inside the distribution" }
  return path
}
