// Stand-in for the connector's deploy target: which backend goes where, read from a connection link's parameters.
package com.jetbrains.gateway.ssh.deploy

import com.jetbrains.gateway.ssh.IdeInfo
import java.net.URI
import java.nio.file.Path

sealed class DeployTargetInfo(val gtwLinkParameters: Map<String, String>) {
  abstract val ideInfo: IdeInfo?

  sealed class DeployBase(parameters: Map<String, String>) : DeployTargetInfo(parameters)

  class DeployWithDownload(val downloadUrl: URI, override val ideInfo: IdeInfo?, parameters: Map<String, String>) : DeployBase(parameters)

  class DeployFromLocalFile(val localFile: Path, override val ideInfo: IdeInfo?, parameters: Map<String, String>) : DeployBase(parameters)

  class NoDeploy(val pathToIde: String, override val ideInfo: IdeInfo,
                 parameters: Map<String, String> = mapOf("idePath" to pathToIde, "productCode" to ideInfo.productCode, "buildNumber" to ideInfo.buildNumber)) :
    DeployTargetInfo(parameters)

  companion object {
    /** The target the link parameters name (`idePath`, `downloadUrl` or `localFile`, with `productCode`/`buildNumber`), else null. */
    fun fromGtwLinkParameters(parameters: Map<String, String>, @Suppress("UNUSED_PARAMETER") strict: Boolean): DeployTargetInfo? {
      val ide = parameters["buildNumber"]?.let { IdeInfo(parameters["productCode"] ?: "", it) }
      parameters["idePath"]?.let { return NoDeploy(it, ide ?: IdeInfo("", ""), parameters) }
      parameters["downloadUrl"]?.let { return DeployWithDownload(URI(it), ide, parameters) }
      parameters["localFile"]?.let { return DeployFromLocalFile(Path.of(it), ide, parameters) }
      return null
    }
  }
}
