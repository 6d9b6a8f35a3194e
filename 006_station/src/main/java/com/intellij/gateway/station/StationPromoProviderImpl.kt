/*
 * Builds the Toolbox promotion UI for the connection screens: a full placeholder for the SSH
 * recent-projects area and a compact banner. The placeholder stacks an image, two headings and an
 * open-Toolbox button above an empty filler and a dismiss link. It then hands the main panel, this
 * promo container and the display flag to SwitchablePanelContainer, and that container is what
 * callers receive.
 */
package com.intellij.gateway.station

import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeScreenUIManager
import com.intellij.station.core.StationBundle
import com.intellij.station.core.toolbox.ToolboxDiscovery
import com.intellij.station.core.toolbox.ToolboxStatusService
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.components.BorderLayoutPanel
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.station.StationPromoProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import javax.swing.BorderFactory
import javax.swing.JPanel

class StationPromoProviderImpl : StationPromoProvider {
  override fun createSshRecentPromoWrapper(
    lifetime: Lifetime,
    mainPanel: JPanel,
    canDisplayPromo: Boolean,
  ): JPanel {
    // Declared before the panels so the dismiss link's click handler can capture it. It is
    // assigned only after the container exists, which works because the handler runs on a click,
    // not while the panels are built; reading it earlier would throw
    // UninitializedPropertyAccessException.
    lateinit var switchablePanel: SwitchablePanelContainer
    val topContentPanel = panel {
      panel {
        row {
          cell(ToolboxPromoImagePanel(lifetime))
            .applyToComponent { isOpaque = false }
            .align(AlignX.FILL)
        }
        row {
          label(GatewayBundle.message("toolbox.promo.ssh.placeholder.title"))
            .applyToComponent { font = JBFont.h2().asBold() }
            .align(AlignX.CENTER)
        }.topGap(TopGap.MEDIUM)
        row {
          label(
            GatewayBundle.message("toolbox.promo.ssh.placeholder.description")
          ).applyToComponent { font = JBFont.h3().asBold() }
            .align(AlignX.CENTER)
        }.topGap(TopGap.SMALL)
        row {
          button(StationBundle.message("action.InstallOrUpdateToolboxActionWrapper.open.text")) {
            // Opening Toolbox is launched on the status service's coroutine scope with
            // Dispatchers.Default, so the button handler returns at once instead of running the
            // open call on the UI thread.
            ToolboxStatusService.getInstance().coroutineScope.launch(Dispatchers.Default) {
              ToolboxDiscovery.openToolboxSafe()
            }
          }.align(AlignX.CENTER)
        }.topGap(TopGap.MEDIUM)
      }.align(AlignY.CENTER)
    }.apply {
      // The welcome screen background and an empty border make the promo blend into the
      // surrounding screen; the filler and dismiss panels below repeat the same setup.
      background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
      this.border = BorderFactory.createEmptyBorder()
    }
    // The empty filler takes the BorderLayout center, so any extra height goes here, keeping the
    // content at the top and the dismiss link at the bottom.
    val emptyCenterPanel = BorderLayoutPanel().apply {
      background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
      this.border = BorderFactory.createEmptyBorder()
    }
    val dismissLinkComponent = panel {
      row {
        link(GatewayBundle.message("action.link.dismiss.placeholder.text")) {
          switchablePanel.dismissPlaceHolderPanel()
        }
          .align(AlignX.CENTER)
          .align(AlignY.CENTER)
      }.bottomGap(BottomGap.SMALL)
    }.apply {
      background = WelcomeScreenUIManager.getMainAssociatedComponentBackground()
      this.border = BorderFactory.createEmptyBorder()
    }
    val container = BorderLayoutPanel().apply {
      addToTop(topContentPanel)
      addToCenter(emptyCenterPanel)
      addToBottom(dismissLinkComponent)
    }
    // canDisplayPromo is passed through unchanged, and the caller gets the switchable container
    // rather than the promo container itself.
    switchablePanel = SwitchablePanelContainer(mainPanel, container, canDisplayPromo)
    return switchablePanel
  }

  override fun createPromoPanel(
    scope: CoroutineScope,
  ): JPanel {
    // The scope is passed on to the banner, which uses it for its dynamic Toolbox action link.
    return ToolboxPromoPanel(scope)
  }
}
