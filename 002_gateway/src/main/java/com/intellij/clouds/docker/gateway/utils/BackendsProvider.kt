package com.intellij.clouds.docker.gateway.utils

import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.InstalledIdeInfo
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo

/** A backend that can run in the dev container: a product, and its installation there. */
class AvailableIde(val product: IntelliJPlatformProduct, val installed: InstalledIdeInfo)

/** The backends a host offers: the IDEs installed on it whose product is known. */
class BackendsProvider {
  suspend fun getAvailableIdes(hostAccessor: HighLevelHostAccessor, returnFirstAvailableBackend: Boolean = false): List<AvailableIde> {
    val ides = hostAccessor.getInstalledIDEs().mapNotNull { installed ->
      IntelliJPlatformProduct.entries.firstOrNull { it.productCode == installed.productCode }?.let { AvailableIde(it, installed) }
    }
    check(ides.isNotEmpty()) { "No backend is installed in the dev container" }
    return if (returnFirstAvailableBackend) ides.take(1) else ides
  }

  companion object {
    private val instance = BackendsProvider()
    @JvmStatic fun getInstance(): BackendsProvider = instance
  }
}

/** Makes the context's deploy inputs fully specified with [ide]: the installed backend runs the project at the workspace path. */
fun DevcontainerDeployContext.withSpecifiedIde(ide: AvailableIde) {
  val strategy = getGatewayStrategy()
  val worker = strategy.deployData as? HostDeployInputs.WithDeployedWorker ?: error("The connector's worker is not deployed in the dev container")
  val projectPath = strategy.remoteProjectPath ?: error("The project path in the dev container is not known")
  strategy.deployData = HostDeployInputs.FullySpecified(projectPath, DeployTargetInfo.NoDeploy(ide.installed.pathToIde, ide.installed), worker)
}
