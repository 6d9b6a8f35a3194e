// Stand-in for the connector's description of a backend IDE build, and of one installed on a host.
package com.jetbrains.gateway.ssh

open class IdeInfo(val productCode: String, val buildNumber: String)

class InstalledIdeInfo(val pathToIde: String, productCode: String, buildNumber: String) : IdeInfo(productCode, buildNumber)

fun IdeInfo.getBuildNumberWithProductCode(): String = "$productCode-$buildNumber"
