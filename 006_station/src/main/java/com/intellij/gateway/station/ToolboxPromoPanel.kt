/*
 * Shows a compact promo banner for Toolbox: an icon beside a title, with a dynamic action link and
 * a learn-more browser link below. Creating a banner also asks the Toolbox status service to
 * schedule a status refresh.
 */
package com.intellij.gateway.station

import com.intellij.icons.AllIcons
import com.intellij.openapi.ui.DialogPanel
import com.intellij.station.core.toolbox.ToolboxStatusService
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBannerBase
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.util.ui.JBUI
import com.jetbrains.gateway.GatewayBundle
import kotlinx.coroutines.CoroutineScope
import java.awt.BorderLayout

// Spacing used both for the banner and for its inner layout
private val gap = JBUI.scale(8)

class ToolboxPromoPanel(
  private val coroutineScope: CoroutineScope,
) : InlineBannerBase(
  EditorNotificationPanel.Status.Promo, gap,
  ""
) {

  init {
    // A refresh is scheduled each time a banner is created, so every new banner requests fresh
    // Toolbox status.
    ToolboxStatusService.getInstance().scheduleUpdateToolboxStatus()
    isOpaque = false
    // Replaces the base layout with a BorderLayout that uses the same gap as the banner, so the
    // single DSL panel added below fills the center.
    layout = BorderLayout(gap, gap)
    val component: DialogPanel = com.intellij.ui.dsl.builder.panel {
      row {
        icon(AllIcons.Nodes.Toolbox).gap(RightGap.SMALL).align(AlignY.TOP)
        panel {
          row {
            text(GatewayBundle.message("toolbox.promo.title"))
          }
          row {
            // The link gets the banner's coroutine scope, which is the only use of that scope in
            // this class.
            cell(ToolboxDynamicActionLink(coroutineScope))
            browserLink(
              GatewayBundle.message("toolbox.promo.learn.mote.link.title"),
              GatewayBundle.message("toolbox.promo.learn.more.link")
            )
          }
        }
      }
    }.apply {
      isOpaque = false
    }
    add(component, BorderLayout.CENTER)
  }
}
