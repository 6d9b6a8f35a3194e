package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.utils.getWslDistribution
import com.intellij.execution.wsl.WSLDistribution
import com.intellij.execution.wsl.WslDistributionManager
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.util.PathMappingSettings
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** The eel API of the connection's distribution, reached through its file system root as Windows sees it. */
internal class DockerWslConnectionConfiguratorEelApiProviderClosure : suspend (DockerCloudConfiguration) -> EelApi {
  override suspend fun invoke(config: DockerCloudConfiguration): EelApi {
    // Fails with an error when no distribution is found for the configuration.
    val distribution = config.getWslDistribution() ?: error("Cannot find wsl distribution")
    // Example: a distribution with id Ubuntu is reached through \\wsl.localhost\Ubuntu.
    return Path.of("""\\wsl.localhost\${distribution.msId}""").getEelDescriptor().toEelApi()
  }
}

/** The installed distributions the editor offers (read off the EDT). */
internal class DockerWslConnectionConfiguratorCreateEditorsDistributionsClosure : suspend (CoroutineScope) -> List<WSLDistribution> {
  /**
   * Suspends, so the listing is read off the UI thread.
   */
  override suspend fun invoke(scope: CoroutineScope): List<WSLDistribution> = WslDistributionManager.getInstance().installedDistributions
}

/** Windows drive paths mapped to where WSL mounts them (`C:\x` to `/mnt/c/x`). */
internal class DockerWslConnectionConfiguratorPathMapperClosure1x1 : PathMappingSettings(
  ('A'..'Z').map { PathMappingSettings.PathMapping("$it:\\", "/mnt/${it.lowercaseChar()}/") }
)
