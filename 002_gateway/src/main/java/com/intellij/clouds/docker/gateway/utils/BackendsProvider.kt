/*
 * Turns what a host reports as installed into backend choices and completes the deploy inputs for
 * a chosen one. getAvailableIdes keeps only IDEs whose product code matches a known product.
 * withSpecifiedIde turns the gateway strategy's inputs into fully specified ones, and
 * computeBackend reads a requested product from devcontainer.json's customizations.
 */
package com.intellij.clouds.docker.gateway.utils

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.clouds.docker.gateway.DevcontainerDeployContext
import com.intellij.clouds.docker.gateway.getGatewayStrategy
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.IdeStatus
import com.jetbrains.gateway.ssh.IdeWithStatus
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo

/** The backends a host offers: the IDEs installed on it whose product is known. */
class BackendsProvider {
  /**
   * Results follow the host's listing order; with returnFirstAvailableBackend the list holds
   * exactly one entry, since an empty list has already failed.
   */
  suspend fun getAvailableIdes(hostAccessor: HighLevelHostAccessor, returnFirstAvailableBackend: Boolean = false): List<IdeWithStatus> {
    // An unknown product code drops the entry; both build numbers are the installed one and the
    // status is always ALREADY_INSTALLED.
    val ides = hostAccessor.getInstalledIDEs().mapNotNull { installed ->
      IntelliJPlatformProduct.entries.firstOrNull { it.productCode == installed.productCode }
        ?.let { IdeWithStatus(it, installed.buildNumber, installed.buildNumber, IdeStatus.ALREADY_INSTALLED, installed) }
    }
    // Throws IllegalStateException when nothing known is installed.
    check(ides.isNotEmpty()) { "No backend is installed in the dev container" }
    return if (returnFirstAvailableBackend) ides.take(1) else ides
  }

  companion object {
    private val instance = BackendsProvider()
    @JvmStatic fun getInstance(): BackendsProvider = instance
  }
}

/** Makes the context's deploy inputs fully specified with [ide]: the installed backend runs the project at the workspace path. */
fun DevcontainerDeployContext.withSpecifiedIde(ide: IdeWithStatus) {
  val installed = ide.installed ?: error("${'$'}{ide.product.ideName} is not installed in the dev container")
  val strategy = getGatewayStrategy()
  // Each error call throws IllegalStateException; getGatewayStrategy itself throws in native mode,
  // as the deploy context test shows.
  val worker = strategy.deployData as? HostDeployInputs.WithDeployedWorker ?: error("The connector's worker is not deployed in the dev container")
  val projectPath = strategy.remoteProjectPath ?: error("The project path in the dev container is not known")
  // NoDeploy points at the installed IDE's path instead of a download, and the already deployed
  // worker is kept.
  strategy.deployData = HostDeployInputs.FullySpecified(projectPath, DeployTargetInfo.NoDeploy(installed.pathToIde, installed), worker)
}

/** The product devcontainer.json asks for (`customizations.jetbrains.backend`, a product code or name) among [products]. */
fun computeBackend(products: List<IntelliJPlatformProduct>, customizations: JsonNode?): IntelliJPlatformProduct? {
  // Jackson's path yields a missing node for an absent member and asText gives an empty string for
  // it, so any missing level or empty value returns null.
  val backend = customizations?.path("jetbrains")?.path("backend")?.asText()?.takeIf { it.isNotEmpty() } ?: return null
  // Matching ignores case and the first product in list order wins; for example "iu" matches a
  // product whose code is "IU".
  return products.firstOrNull { it.productCode.equals(backend, true) || it.ideName.equals(backend, true) || it.name.equals(backend, true) }
}
