// Stand-in for the host's ijent API: PEM certificates of a mutual TLS connection to the agent.
package com.intellij.platform.ijent.tcp

data class MutualTlsCertificates(
  val certificateAuthorityPem: String,
  val clientCertificatePem: String,
  val clientPrivateKeyPem: String,
  val authority: String,
)
