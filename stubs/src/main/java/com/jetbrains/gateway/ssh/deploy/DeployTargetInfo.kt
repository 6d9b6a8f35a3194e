// Stand-in for the connector's deploy target: which backend goes where, read from a connection link's parameters.
package com.jetbrains.gateway.ssh.deploy

class DeployTargetInfo(val gtwLinkParameters: Map<String, String>, val ideInfo: IdeInfo?) {
  class IdeInfo(val productCode: String, val buildNumber: String)

  companion object {
    /** A target only when the parameters name a backend build (`idePath` or `buildNumber`), else null. */
    fun fromGtwLinkParameters(parameters: Map<String, String>, @Suppress("UNUSED_PARAMETER") strict: Boolean): DeployTargetInfo? {
      if (parameters["idePath"] == null && parameters["buildNumber"] == null) return null
      val ide = parameters["buildNumber"]?.let { IdeInfo(parameters["productCode"] ?: "", it) }
      return DeployTargetInfo(parameters, ide)
    }
  }
}
