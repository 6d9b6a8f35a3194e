// Stand-in for the IDE platform's certificate manager: the JVM's default SSL context.
package com.intellij.util.net.ssl

import javax.net.ssl.SSLContext

class CertificateManager {
  val sslContext: SSLContext get() = SSLContext.getDefault()

  companion object {
    private val INSTANCE = CertificateManager()

    @JvmStatic
    fun getInstance(): CertificateManager = INSTANCE
  }
}
