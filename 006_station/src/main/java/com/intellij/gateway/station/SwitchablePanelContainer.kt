package com.intellij.gateway.station

import com.intellij.ide.util.PropertiesComponent
import java.awt.CardLayout
import javax.swing.JPanel

/**
 * Shows the promo in place of [mainPanel] while it may be displayed and was never dismissed; dismissing switches
 * to the main panel for good.
 */
class SwitchablePanelContainer(
  private val mainPanel: JPanel,
  private val placeholderPanel: JPanel,
  canDisplayPromo: Boolean,
) : JPanel(CardLayout()) {
  init {
    isOpaque = false
    add(mainPanel, MAIN)
    add(placeholderPanel, PLACEHOLDER)
    // The promo shows only if allowed and the application-wide dismissal flag is unset. After one
    // dismissal every later container opens on the main card.
    show(if (canDisplayPromo && !PropertiesComponent.getInstance().getBoolean(DISMISSED_KEY, false)) PLACEHOLDER else MAIN)
  }

  /**
   * CardLayout keeps only the current card visible, so this tells which card is up.
   */
  val isPlaceholderShown: Boolean get() = placeholderPanel.isVisible

  fun dismissPlaceHolderPanel() {
    // The flag is stored before switching, so containers created later start on the main card.
    PropertiesComponent.getInstance().setValue(DISMISSED_KEY, true)
    show(MAIN)
  }

  private fun show(card: String) {
    (layout as CardLayout).show(this, card)
    revalidate()
    repaint()
  }

  companion object {
    private const val MAIN = "main"
    private const val PLACEHOLDER = "placeholder"
    const val DISMISSED_KEY: String = "gateway.station.ssh.promo.dismissed"
  }
}
