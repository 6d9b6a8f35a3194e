// Stand-in for the remote-development connector's extension point for promo panels on its welcome screen.
package com.jetbrains.gateway.station

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope

interface StationPromoProvider {
  /** Wraps the recent SSH connections panel so that a promo may stand in its place. */
  fun createSshRecentPromoWrapper(lifetime: Lifetime, mainPanel: JPanel, canDisplayPromo: Boolean): JPanel

  fun createPromoPanel(scope: CoroutineScope): JPanel

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<StationPromoProvider> = ExtensionPointName.create("com.jetbrains.gateway.stationPromoProvider")
  }
}
