package com.intellij.docker.podman

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.cli.CliExecutor
import com.intellij.docker.cli.PodmanCliExecutor
import com.intellij.docker.utils.tryFindExePath
import com.intellij.openapi.util.SystemInfo
import kotlinx.coroutines.CoroutineScope

/** The local podman executable, looked up once per service. */
internal class PodmanServiceLocalPodmanExecutablePathClosure : suspend (CoroutineScope) -> String? {
  override suspend fun invoke(scope: CoroutineScope): String? {
    val local: (String) -> Cli = { CliExecutor(it) }
    return tryFindExePath(if (SystemInfo.isWindows) "podman.exe" else "podman", false, local)
  }
}

/** Relay to the local podman service: `podman system dial-stdio`. */
internal class PodmanServiceGetDockerAgentConfigClosure2x1x1(private val podmanCli: PodmanCliExecutor) : suspend (CoroutineScope) -> Process {
  override suspend fun invoke(scope: CoroutineScope): Process =
    podmanCli.execAsyncRaw(listOf("system", "dial-stdio")) { }.process
}

/** Relay to the service of a podman machine, as its root or its default user, over `podman machine ssh`. */
internal class PodmanServiceGetDockerAgentConfigClosure3x1x1(
  private val podmanCli: PodmanCliExecutor,
  private val machineName: String,
  private val user: String,
) : suspend (CoroutineScope) -> Process {
  override suspend fun invoke(scope: CoroutineScope): Process {
    val relay = listOf("podman", "system", "dial-stdio")
    return podmanCli.ssh(machineName, if (user == "root") listOf("sudo") + relay else relay)
           ?: error("Could not start a relay on Podman machine $machineName")
  }
}
