// Part of the console host (a stand-in for the IDE platform): the connector's welcome screen and wizards. `connector`
// lists the registered connectors and shows the recent SSH connections screen (none here), which a promo provider may
// stand in for; `connector press <text>` clicks its button or link. `connector <n>` opens a connector's view; a
// multistage wizard (in a view or a dialog) is walked stage by stage: the stage's new fields are asked, then its
// buttons: next (the stage's forward text), back, wait [seconds], cancel.
package host

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.station.StationPromoProvider
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.util.Collections
import java.util.IdentityHashMap
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JPanel

object ConsoleWizard {
  private val out get() = ConsoleIO.out

  /** The recent SSH connections screen shown last, and its lifetime. */
  private var recent: Pair<LifetimeDefinition, JPanel>? = null

  fun execute(words: List<String>) {
    if (words.getOrNull(1) == "press") return press(words.drop(2).joinToString(" "))
    val connectors = ExtensionPointName.create<GatewayConnector>("com.jetbrains.gatewayConnector").extensionList
    val connector = words.getOrNull(1)?.toIntOrNull()?.let { connectors.getOrNull(it - 1) }
    if (connector == null) {
      connectors.forEachIndexed { i, c -> out.println("  ${i + 1}. ${c.title} — ${c.description} [${c.actionText}]${if (c.isAvailable) "" else " (not available)"}") }
      recent?.first?.terminate()
      val lifetime = Lifetime.Eternal.createNested()
      // with no recent SSH connections, a promo may stand in for their list
      val list = JPanel().apply { add(JLabel("No recent SSH connections")) }
      val screen = StationPromoProvider.EP_NAME.extensionList.fold(list) { main, provider -> provider.createSshRecentPromoWrapper(lifetime, main, true) }
      recent = lifetime to screen
      return printRecent(screen)
    }
    val lifetime = Lifetime.Eternal.createNested()
    out.println("== ${connector.title}")
    val resets = GatewayUI.getInstance().resets
    // the welcome screen's reset leaves the view
    if (!walkIn(connector.createView(lifetime).component) { GatewayUI.getInstance().resets != resets }) {
      out.println("No wizard in ${connector.connectorId}'s view")
    }
    lifetime.terminate()
  }

  /** Walks the wizard inside [root] until it is done or left; false when there is none. */
  @JvmOverloads
  fun walkIn(root: Component, left: () -> Boolean = { false }): Boolean {
    val wizard = find(root) ?: return false
    val asked = Collections.newSetFromMap(IdentityHashMap<Component, Boolean>())
    var stage: Any? = null
    while (!wizard.isFinished && !left()) {
      val current = wizard.current
      if (current !== stage) {
        stage = current
        asked.clear()
        out.println("-- ${current?.javaClass?.simpleName}")
      }
      if (!ConsoleForm.fill(wizard, asked)) return true
      val forward = current?.forwardButtonText() ?: "Next"
      val back = current?.backButtonText() ?: "Back"
      val words = (ConsoleIO.ask("$forward (next) | $back (back) | wait [seconds] | cancel: ") ?: "cancel").split(Regex("\\s+"))
      when (words[0]) {
        "next" -> if (wizard.canGoForward) {
          wizard.forward()
          // the stage did not let go: its fields are asked again
          if (wizard.current === current) asked.clear()
        }
        else out.println("$forward is not available now")
        "back" -> if (wizard.canGoBack) wizard.back() else out.println("$back is not available now")
        "wait" -> ConsoleIO.awaiting {
          Thread.sleep((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0).times(1000).toLong())
          java.awt.EventQueue.invokeAndWait {}
        }
        "cancel" -> { out.println("Cancelled"); return true }
      }
    }
    return true
  }

  private fun printRecent(screen: Component) {
    out.println("-- Recent SSH connections")
    fun walk(c: Component) {
      if (!c.isVisible) return
      when (c) {
        is JLabel -> c.text?.takeIf { it.isNotBlank() }?.let { out.println("  $it") }
        is AbstractButton -> out.println("  [${c.text}]")
        is Container -> c.components.forEach { walk(it) }
      }
    }
    walk(screen)
  }

  /** Clicks a shown button or link of the recent SSH connections screen, then prints the screen. */
  private fun press(text: String) {
    val screen = recent?.second ?: return out.println("No welcome screen shown; type connector")
    val button = ConsoleForm.all(screen).filterIsInstance<AbstractButton>().firstOrNull { it.text == text && with(ConsoleForm) { it.isShowingIn(screen) } }
      ?: return out.println("No button '$text'")
    EventQueue.invokeAndWait { button.doClick() }
    printRecent(screen)
  }

  private fun find(c: Component): MultistagePanelContainer<*>? =
    c as? MultistagePanelContainer<*> ?: (c as? Container)?.components?.firstNotNullOfOrNull { find(it) }
}
