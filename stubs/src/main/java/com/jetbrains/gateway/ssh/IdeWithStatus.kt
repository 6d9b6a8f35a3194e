// Stand-in for the connector's backend IDE offered on a host: a product build, installed there or to be downloaded.
package com.jetbrains.gateway.ssh


enum class IdeStatus(val str: String) { ALREADY_INSTALLED("Installed") }

class IdeWithStatus(val product: IntelliJPlatformProduct, val buildNumber: String, val presentableVersion: String, val status: IdeStatus,
                    val installed: InstalledIdeInfo? = null)
