// Part of the console host (a stand-in for the IDE platform): the connector's wizards. `connector` lists the
// registered connectors and opens one's view; a multistage wizard (in a view or a dialog) is walked stage by stage: the
// stage's new fields are asked, then its buttons: next (the stage's forward text), back, wait [seconds], cancel.
package host

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.gateway.api.GatewayConnector
import com.jetbrains.gateway.api.GatewayUI
import com.jetbrains.gateway.welcomeScreen.MultistagePanelContainer
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.awt.Container
import java.util.Collections
import java.util.IdentityHashMap

object ConsoleWizard {
  private val out get() = ConsoleIO.out

  fun execute(words: List<String>) {
    val connectors = ExtensionPointName.create<GatewayConnector>("com.jetbrains.gatewayConnector").extensionList
    val connector = words.getOrNull(1)?.toIntOrNull()?.let { connectors.getOrNull(it - 1) }
    if (connector == null) {
      connectors.forEachIndexed { i, c -> out.println("  ${i + 1}. ${c.title} — ${c.description} [${c.actionText}]${if (c.isAvailable) "" else " (not available)"}") }
      return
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
        "wait" -> {
          Thread.sleep((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0).times(1000).toLong())
          java.awt.EventQueue.invokeAndWait {}
        }
        "cancel" -> { out.println("Cancelled"); return true }
      }
    }
    return true
  }

  private fun find(c: Component): MultistagePanelContainer<*>? =
    c as? MultistagePanelContainer<*> ?: (c as? Container)?.components?.firstNotNullOfOrNull { find(it) }
}
