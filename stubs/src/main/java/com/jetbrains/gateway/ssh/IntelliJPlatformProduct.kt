// Stand-in for the connector's list of IDE products that can run as a remote backend.
package com.jetbrains.gateway.ssh

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

enum class IntelliJPlatformProduct(val productCode: String, val ideName: String, val showInGateway: Boolean) {
  IDEA("IU", "IntelliJ IDEA Ultimate", true);

  /**
   * Always an empty 16-pixel icon here, not the product's own icon.
   */
  val icon: Icon get() = EmptyIcon.ICON_16
}
